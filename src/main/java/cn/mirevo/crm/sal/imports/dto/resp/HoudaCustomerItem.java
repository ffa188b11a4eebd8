package cn.mirevo.crm.sal.imports.dto.resp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 厚大小程序的客户
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HoudaCustomerItem {

    /** 手机号 */
    private String phonenumber;
    /** 用户名 */
    private String userName;
    /** 状态 */
    private String status;
    /** 卡号 */
    private Long cardNum;
    /** 微信unionId */
    private String unionId;
    /** 科目 */
    private String kemu;
}
