/*
 * Holds one name paired with its amount as a Long, with Lombok-generated accessors.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

/**
 * 教师/机构名称与余额(分)
 */
@Data
public class TeacherName2Amount {

    private String name;

    private Long amount;
}
