/*
 * Checks numbers against a mainland mobile pattern and a landline pattern, and masks numbers for
 * display according to their length.
 */
package cn.mirevo.crm.common.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机号工具类
 */
public final class MobileUtils {

    /**
     * 大陆手机号：1 开头的 11 位数字
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 固定电话：区号(3-4 位，0 开头)-号码(7-8 位)-分机号(可选)，分隔符可省略
     */
    private static final Pattern TELEPHONE = Pattern.compile("^0\\d{2,3}-?\\d{7,8}(-\\d{1,6})?$");

    private MobileUtils() {
    }

    /**
     * 是否为合法的电话号码（手机号或固定电话）
     */
    public static boolean isPhone(String phone) {
        // Null, empty or whitespace-only input is never treated as a phone number.
        if (StringUtils.isBlank(phone)) {
            return false;
        }
        // Outer spaces are stripped before matching, so " 13812345678 " is accepted; both patterns
        // are anchored, so spaces inside the number are not.
        String value = phone.trim();
        return MOBILE.matcher(value).matches() || TELEPHONE.matcher(value).matches();
    }

    /**
     * 号码脱敏：保留前 3 位和后 4 位，中间用 * 代替（如 138****5678）；7 位以下的号码只保留首尾各 1 位
     */
    public static String encryptMobile(String mobile) {
        // Null, empty and blank values are returned unchanged.
        if (StringUtils.isBlank(mobile)) {
            return mobile;
        }
        int length = mobile.length();
        if (length >= 8) {
            // With 8 or more characters, 3 stay in front and 4 at the end: 11 digits give 3 + 4
            // stars + 4, e.g. 138****5678; 8 digits get a single star.
            return mobile.substring(0, 3) + StringUtils.repeat('*', length - 7) + mobile.substring(length - 4);
        }
        if (length > 2) {
            // Lengths 3 to 7 keep only the first and last character: "1234567" becomes "1*****7".
            return mobile.charAt(0) + StringUtils.repeat('*', length - 2) + mobile.charAt(length - 1);
        }
        // One or two characters are masked completely. The length counts every character, because
        // the value is not trimmed here.
        return StringUtils.repeat('*', length);
    }
}
