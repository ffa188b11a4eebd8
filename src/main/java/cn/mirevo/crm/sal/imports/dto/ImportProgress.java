/*
 * Serializable holder of an import task's progress counters and error-file details, with Lombok
 * generating getters, setters, equals, hashCode and toString.
 */
package cn.mirevo.crm.sal.imports.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import java.io.Serializable;

@Data
public class ImportProgress implements Serializable {

    private String taskId;
    private int state;
    private int totalCount;
    private int dealCount;
    private int success;
    private int failedCount;

    @JsonIgnore
    private int newLeadsCount;

    @JsonIgnore
    private int publicCount;

    @JsonIgnore
    private int deptCount;

    @JsonIgnore
    private int privateCount;

    @JsonIgnore
    private int abandonCount;

    private String errorUrl;

    @JsonIgnore
    private String errorFileName;

    @JsonIgnore
    private String errorFileSize;

    @JsonIgnore
    private int costTime;
}
