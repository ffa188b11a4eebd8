/*
 * Holds a binding user id and total duration; Lombok generates accessors.
 */
package cn.mirevo.crm.dal.statistics.entity;

import lombok.Data;

@Data
public class CourseDurationTopDto {

    private Long bindingUserId;
    private Long totalDuration;
}
