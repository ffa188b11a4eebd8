/*
 * Generates 64-bit snowflake-style ids. The high bits hold milliseconds since a fixed epoch,
 * followed by a 5-bit service id, a 5-bit machine id and a 12-bit per-millisecond sequence. nextId
 * is synchronized and carries the last timestamp and sequence between calls. getNum returns the
 * same ids formatted in base 62.
 */
package cn.mirevo.crm.common.utils;

import java.util.Random;

public class IdGen {
    /**
     * 起始的时间戳（2020-9-13 20:26:40）
     */
    private final static long START_STAMP = 1600000000000L;

    /**
     * 每一部分的位数
     */
    private final static long SEQUENCE_BIT = 12L; //毫秒内自增位 4096

    private final static long MACHINE_BIT = 5L;   //机器标识位 32

    private final static long SERVICE_BIT = 5L;   //服务标识位 32

    /**
     * 每一部分最大值
     */
    public final static long MAX_DATACENTER_NUM = -1L ^ (-1L << SERVICE_BIT);

    /**
     * -1L << 5 clears the low five bits, and XOR with -1L keeps only those bits, giving 31.
     * MAX_DATACENTER_NUM is built the same way and bounds serviceId, while MAX_SEQUENCE gives 4095
     * from 12 bits.
     */
    public final static long MAX_MACHINE_NUM = -1L ^ (-1L << MACHINE_BIT);

    public final static long MAX_SEQUENCE = -1L ^ (-1L << SEQUENCE_BIT);


    /**
     * 每一部分向左的位移
     */
    private final static long MACHINE_LEFT = SEQUENCE_BIT;

    private final static long SERVICE_LEFT = SEQUENCE_BIT + MACHINE_BIT;

    /**
     * The timestamp part starts at bit 22, which is 12 + 5 + 5.
     */
    private final static long TIMESTMP_LEFT = SEQUENCE_BIT + MACHINE_BIT + SERVICE_BIT;


    private long serviceId;

    private long machineId;     //机器标识

    private long sequence = 0L; //毫秒内序列号

    private long lastStmp = -1L;//上一次时间戳


    public IdGen(long serviceId, long machineId) {
        if (serviceId > MAX_DATACENTER_NUM || serviceId < 0) {
            throw new IllegalArgumentException("serviceId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (machineId > MAX_MACHINE_NUM || machineId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.serviceId = serviceId;
        this.machineId = machineId;
    }

    /**
     * 产生下一个ID
     */
    public synchronized long nextId() {
        // A clock reading earlier than the last issued millisecond throws, because ids made from
        // it could repeat earlier ones.
        long currStmp = getNewstmp();
        //时钟回拨
        if (currStmp < lastStmp) {
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }
        if (currStmp == lastStmp) {
            //相同毫秒内，序列号自增
            sequence = (sequence + 1) & MAX_SEQUENCE;
            //同一毫秒的序列数已经达到最大
            if (sequence == 0L) {
                // The 4097th id in one millisecond wraps the sequence to 0. It then waits for a
                // later millisecond and uses sequence 0 there.
                currStmp = getNextMill();
            }
        } else {
            //不同毫秒内，序列号置为0
            sequence = 0L;
        }

        lastStmp = currStmp;

        // Example: 1000 ms after the epoch, with service 1, machine 2 and sequence 3, this gives
        // (1000<<22)|(1<<17)|(2<<12)|3 = 4194443267.
        return (currStmp - START_STAMP) << TIMESTMP_LEFT //时间戳部分
                | serviceId << SERVICE_LEFT //服务标识部分
                | machineId << MACHINE_LEFT //机器标识部分
                | sequence;                 //序列号部分
    }

    private long getNextMill() {
        long mill = getNewstmp();
        // Spins without sleeping until the clock moves past lastStmp.
        while (mill <= lastStmp) {
            mill = getNewstmp();
        }
        return mill;
    }

    private long getNewstmp() {
        return System.currentTimeMillis();
    }

    public static final char[] B62 = "rC1g6XU3kBDjoNfQnW0x4dO29EhqbaZHLG5vz7FJKAYSRuy8stMmcIVwpPlieT".toCharArray();

    /**
     * 将long转换成62进制的字符串
     */
    public static String base62(long num) {
        StringBuilder sb = new StringBuilder();
        int remainder = 0;
        long scale = 62;
        // Emits the least significant digit first and reverses at the end: 125 is 2·62+1, giving
        // B62[2] followed by B62[1]. Expects num ≥ 0, because the last digit indexes B62 directly.
        while (num > scale - 1) {
            remainder = (int) (num % scale);
            sb.append(IdGen.B62[remainder]);
            num = num / scale;
        }
        sb.append(IdGen.B62[(int) num]);
        return sb.reverse().toString();
    }

    /**
     * Returns one new id as a base-62 string of at most 11 characters.
     */
    public synchronized String getNum() {
        long id = this.nextId();
        return base62(id);
    }

    public static void main(String[] args) {
        Random rand = new Random();
        // nextInt(31) yields 0..30, which stays inside the constructor's accepted range; the loop
        // then times 100000 ids.
        long datacenterId = rand.nextInt((int) MAX_DATACENTER_NUM);
        long machineId = rand.nextInt((int) MAX_MACHINE_NUM);
        IdGen snowFlake = new IdGen(datacenterId, machineId);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100000; i++) {
            long id = snowFlake.nextId();
            base62(id);
        }
        System.out.println(System.currentTimeMillis() - start);
    }

}
