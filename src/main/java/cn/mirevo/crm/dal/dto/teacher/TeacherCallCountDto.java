/*
 * Carries per-teacher call totals; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package cn.mirevo.crm.dal.dto.teacher;

import lombok.Data;

@Data
public class TeacherCallCountDto {
    private Long teacherId;
    private Long totalCallCount;
    private Long totalCallSuccessCount;
}
