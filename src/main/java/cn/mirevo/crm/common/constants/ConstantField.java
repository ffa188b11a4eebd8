/*
 * Integer constants shared as static fields; the private constructor prevents creating instances.
 */
package cn.mirevo.crm.common.constants;

public final class ConstantField {
    private ConstantField() {

    }
    public static final Integer SELECT_ALL_PAGE_SIZE = 10000;
    public static final Integer TWENTY = 20;
    public static final Integer ONE_THOUSAND = 1000;
}
