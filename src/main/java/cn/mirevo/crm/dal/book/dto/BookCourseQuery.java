/*
 * Carries filter values for querying booked courses; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package cn.mirevo.crm.dal.book.dto;

import java.util.Set;

import lombok.Data;

@Data
public class BookCourseQuery {

    private Long bizId;

    /**
     * Sets collapse duplicate ids to one entry.
     */
    private Set<Long> leadsIds;

    private Set<Long> scheduleIds;

    private Integer courseType;

    private Integer attendCourseStatus;

    private Integer warnStatus;

    private Integer courseEffective;

    private Long userId;
    
}
