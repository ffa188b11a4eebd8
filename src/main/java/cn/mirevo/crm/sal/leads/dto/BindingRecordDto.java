/*
 * Holds one binding of a lead to a person for a business, with a customer type and time window;
 * Lombok generates the accessors, and the static factory fills in a new record.
 */
package cn.mirevo.crm.sal.leads.dto;

import java.util.Date;

import lombok.Data;

@Data
public class BindingRecordDto {

    /** 业务id **/
    private Long bizId;

    /** 线索id **/
    private Long leadsId;

    /** 客户类型 **/
    private Integer customerType;

    /** 被约人 **/
    private Long toId;

    /** 绑定开始时间 **/
    private Date bindingStartTime;

    /** 绑定结束时间 **/
    private Date bindingEndTime;

    /** 创建时间 **/
    private Date createTime;


    public static BindingRecordDto buildBindingRecord(Long bizId, Long leadsId, Long toId ,
                                                      Date curDate, Integer customerType) {
        BindingRecordDto bindingRecordDto = new BindingRecordDto();
        bindingRecordDto.setBizId(bizId);
        bindingRecordDto.setLeadsId(leadsId);
        bindingRecordDto.setToId(toId);
        bindingRecordDto.setCustomerType(customerType);
        bindingRecordDto.setCreateTime(curDate);
        // The same curDate becomes both the creation time and the binding start, while
        // bindingEndTime stays null, so a freshly built record is open-ended.
        bindingRecordDto.setBindingStartTime(curDate);
        return bindingRecordDto;
    }
}
