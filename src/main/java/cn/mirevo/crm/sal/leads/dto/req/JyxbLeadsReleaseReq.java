/*
 * Validates a request to release leads out of a library. validateLeadsIds checks the ids and the
 * source library type. validateReleaseMyLeadsParams reuses it, then turns a blank reason into an
 * empty string and accepts only the department or abandon library as the destination. Neither
 * method checks releaseToPublicLib.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.enums.LeadsType;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 教育小班线索释放请求对象
 */
@Data
public class JyxbLeadsReleaseReq {

    /**
     * 线索id集合
     */
    private List<String> leadsIds;

    /**
     * 所属库类型
     */
    private Integer libType;

    /**
     * 释放原因
     */
    private String reason;

    /**
     * 释放目的库类型
     */
    private Integer toLibType;

    /**
     * 是否释放到公共池
     */
    private Integer releaseToPublicLib;

    public void validateLeadsIds() {
        if (CollectionUtils.isEmpty(leadsIds)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "客户id集合不能为空");
        }
        Preconditions.checkArgument(libType != null, "库类型不能为空");
        Preconditions.checkArgument(LeadsType.getType(libType) != null, "库类型值不合法");
    }

    public void validateReleaseMyLeadsParams() {
        validateLeadsIds();
        if (StringUtils.isBlank(reason)) {
            // This mutates the request, so reason is non-null after validation.
            this.reason = "";
        }
        Preconditions.checkArgument(toLibType != null, "目的库类型值不能为空");
        // toLibType is unboxed only after the null check above; no other destination value is
        // accepted.
        Preconditions.checkArgument(LeadsType.DEPT_LIB.getValue() == toLibType.intValue()
                || LeadsType.ABANDON_LIB.getValue() == toLibType.intValue(), "目的库类型值不合法");
    }
}
