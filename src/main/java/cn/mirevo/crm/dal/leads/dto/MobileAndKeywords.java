/*
 * Pairs a mobile number with a keywords string; both constructors are generated, so it can be made
 * in one call or filled by setters.
 */
package cn.mirevo.crm.dal.leads.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 手机号与关键字
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MobileAndKeywords {

    private String mobile;

    private String keywords;
}
