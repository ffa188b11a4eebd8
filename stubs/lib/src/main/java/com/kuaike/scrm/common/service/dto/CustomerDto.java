/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto;

import lombok.Data;

/** 待缓存号码的客户 */
@Data
public class CustomerDto {

    /** 手机号 */
    private String phone;

    /** 姓名 */
    private String name;
}
