package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 移动端数据返回dto
 */
@Data
public class MobileCustomerDataResp implements Serializable {


    /**
     * 新增数
     */
    private Long newAddCount;

    /**
     * 加微数
     */
    private Long addWeworkCount;
}
