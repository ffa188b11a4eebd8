/*
 * Response that carries a single teacher mobile number.
 */
package cn.mirevo.crm.teacher.dto.resp;

import lombok.Data;

@Data
public class MobileResp {

    /**
     * 老师手机号
     */
    private String mobile;
}
