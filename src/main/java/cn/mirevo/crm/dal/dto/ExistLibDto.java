/*
 * Holds, for one lead id, an Integer for each library the lead may sit in; Lombok @Data supplies
 * the accessors.
 */
package cn.mirevo.crm.dal.dto;

import lombok.Data;

/**
 * 线索所在各个库的情况
 */
@Data
public class ExistLibDto {

    private Long leadsId;
    private Integer inUnAlloc;
    private Integer inPub;
    private Integer inAbandon;
    private Integer inDept;
    private Integer inTemp;
    private Integer inPrivate;
    private Integer inContract;

}
