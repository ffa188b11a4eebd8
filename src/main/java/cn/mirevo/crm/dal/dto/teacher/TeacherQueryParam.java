/*
 * Carries a mobile number and two Integer flags; Lombok @Data generates its accessors.
 */
package cn.mirevo.crm.dal.dto.teacher;

import lombok.Data;

@Data
public class TeacherQueryParam {
    private String mobile;
    private Integer sysStatus;
    private Integer innerTea;
}
