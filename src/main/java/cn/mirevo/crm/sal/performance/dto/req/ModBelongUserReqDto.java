/*
 * Request that moves performance detail rows to a new owner. validateParams() rejects an empty id
 * list or a blank userId with a PARAM_ERROR BusinessException.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 修改业绩归属人
 */
@Data
public class ModBelongUserReqDto {
    /**
     * 订单业绩明细ID
     */
    private List<Long> ids;
    /**
     * 新的业绩归属人唯一标识
     */
    private String userId;

    /**
     * It checks only that the ids and the user are present, not that they exist.
     */
    public void validateParams() {
        if (CollectionUtils.isEmpty(ids)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业绩明细不能为空");
        }
        if (StringUtils.isBlank(userId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业绩归属人不能为空");
        }
    }
}
