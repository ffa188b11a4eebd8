/*
 * Formats a byte count as text in 1024-based units from Bytes up to PB, with two decimals above
 * the byte range.
 */
package cn.mirevo.crm.common.utils;

public final class FileSize {

    public static final int KB = 1024;

    public static final int MB = 1024 * KB;

    public static final int GB = 1024 * MB;

    /**
     * The cast keeps the product in long, because 1024 * GB in int arithmetic would overflow.
     */
    public static final long TB = (long) 1024 * GB;

    public static final long PB = (long) 1024 * TB;

    private FileSize() {
    }

    public static String format(long fileSize) {
        if (fileSize < KB) {
            return String.format("%d Bytes", fileSize);
        }
        // KB
        if (fileSize < MB) {
            float val = fileSize / 1024.0f;
            return String.format("%.2f KB", val);
        }
        // MB
        if (fileSize < GB) {
            // Shifting by 10 first divides by 1024 in integers, e.g. 5,242,880 >> 10 = 5120, and
            // then 5120 / 1024.0f gives 5.00 MB.
            float val = (fileSize >> 10) / 1024.0f;
            return String.format("%.2f MB", val);
        }
        // GB
        if (fileSize < TB) {
            float val = (fileSize >> 20) / 1024.0f;
            return String.format("%.2f GB", val);
        }
        // TB
        if (fileSize < PB) {
            float val = (fileSize >> 30) / 1024.0f;
            return String.format("%.2f TB", val);
        }
        // PB
        float val = (fileSize >> 40) / 1024.0f;
        return String.format("%.2f PB", val);
    }
}
