/*
 * Splits a long id laid out in snowflake style: bits 0-11 hold the sequence, bits 12-21 the
 * worker, and bits 22-62 the timestamp, with the top bit reserved as a flag. Each accessor masks
 * its own field and shifts it down with an unsigned shift, reading from the stored value on every
 * call.
 */
package cn.mirevo.crm.dal.jyxb.sharding;

public class WorkerTimeId {
    /**
     * 标识位，占用 long 的最高位
     */
    public static final long FLAG_BITS = 1L;
    /**
     * 时间戳占用位数 41 位（2^41ms 约为 69 年)
     */
    public static final long TIMESTAMP_BITS = 41L;
    /**
     * id 所能记录的最大毫秒
     */
    public static final long MAX_TIMESTAMP = ( 1L << TIMESTAMP_BITS ) - 1L;
    /**
     * 数据标识 id 所占的位数 10 位
     */
    public static final long WORKER_ID_BITS = 10L;
    /**
     * Equals 1023, the largest 10-bit worker value.
     */
    public static final long MAX_WORKER_ID = ( 1L << WORKER_ID_BITS ) - 1L;
    /**
     * 序列所占的位数 12 位
     */
    public static final long SEQ_BITS = 12L;
    /**
     * 支持的最大序列 ID 4095
     */
    public static final long MAX_SEQ_ID = ( 1L << SEQ_BITS ) - 1L;
    /**
     * 序列掩码，用于限定序列最大值不能超过 4095
     */
    public static final long SEQ_MASK = MAX_SEQ_ID;
    /**
     * 数据标识 ID 向左移 12 位
     */
    public static final long WORKER_ID_LEFT_SHIFT_BITS = SEQ_BITS;
    /**
     * Covers bits 12 through 21.
     */
    public static final long WORKER_ID_MASK = MAX_WORKER_ID << WORKER_ID_LEFT_SHIFT_BITS;
    /**
     * 时间截向左移 22 位【10 + 12】
     */
    public static final long TIMESTAMP_LEFT_SHIFT_BITS = WORKER_ID_BITS + SEQ_BITS;
    /**
     * Covers bits 22 through 62 only, so the sign bit never reaches time() and the result is never
     * negative.
     */
    public static final long TIMESTAMP_MASK = MAX_TIMESTAMP << TIMESTAMP_LEFT_SHIFT_BITS;
    public static final long GENE_ID_BITS = 10L;
    /**
     * Keeps the low 10 bits, value 1023.
     */
    public static final long GENE_MASK = ( 1L << GENE_ID_BITS ) - 1L;

    private long id;

    public WorkerTimeId(long id) {
        this.id = id;
    }

    public long worker() {
        return (id & WORKER_ID_MASK) >>> WORKER_ID_LEFT_SHIFT_BITS;
    }

    public long time() {
        // Example: id (1000 << 22) | (7 << 12) | 5 gives time 1000, worker 7 and sequence 5.
        return (id & TIMESTAMP_MASK) >>> TIMESTAMP_LEFT_SHIFT_BITS;
    }

    public long sequence() {
        return (id & SEQ_MASK);
    }

    public long longValue() {
        return this.id;
    }
}
