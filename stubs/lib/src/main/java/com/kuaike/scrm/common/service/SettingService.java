/** Stand-in for the maker's SCRM settings service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

public interface SettingService {

    /** 商户是否开启手机号加密显示 */
    boolean getMobileEncrypt(Long bizId);
}
