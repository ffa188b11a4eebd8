/*
 * Holds one channel allocation rule for display and editing: entityToDto copies a rule entity's
 * properties and fills the *Str display fields from the enum description lookups, adjusting some
 * of them for particular source/handle type combinations. dtoToEntity copies the properties back
 * into a new entity. The three validate methods are independent precondition checks, each covering
 * different fields.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.AddQwUserType;
import cn.mirevo.crm.common.enums.AllocTargetCustomerTypeEnum;
import cn.mirevo.crm.common.enums.FullAmountCustomerTypeEnum;
import cn.mirevo.crm.common.enums.HandleTypeEnum;
import cn.mirevo.crm.common.enums.LibCapacityLimitedEnum;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Objects;
import java.util.Optional;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/***
 * @description 渠道分配规则listDto
 */
@Data
public class LeadsChannelAllocRulesDto {

    private Long id;
    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 规则sourceType
     * @see SourceType
     */
    private Integer sourceType;

    /**
     * sourceType展示的字符串
     */
    private String sourceTypeStr;
    /**
     * sourceType展示的解释字符串
     */
    private String sourceExplain;

    /**
     * 处理类型
     * @see HandleTypeEnum
     */
    private Integer handleType;

    /**
     * handleType展示的字符串
     */
    private String handleTypeStr;
    /**
     * 加企微好友的类型
     * @see AddQwUserType
     */
    private Integer addQwUserType;
    /**
     * addQwUserType展示的字符串
     */
    private String addQwUserTypeStr;


    /**
     * 可分配到的目标客户库
     * @see AllocTargetCustomerTypeEnum
     */
    private Integer allocTargetCustomerType;

    /**
     * allocTargetCustomerType展示的字符串
     */
    private String allocTargetCustomerTypeStr;

    /**
     * 是否满额分配
     * @see FullAmountCustomerTypeEnum
     */
    private Integer fullAmountCustomerType;
    /**
     * fullAmountCustomerType展示字符串
     */
    private String fullAmountCustomerTypeStr;
    /**
     * 库容量满额后的处理
     * @see LibCapacityLimitedEnum
     */
    private Integer libCapacityLimited;
    /**
     * libCapacityLimited展示字符串
     */
    private String libCapacityLimitedStr;

    /**
     * 状态，取值0或1
     */
    private Integer status;
    /**
     * 排列顺序
     */
    private Integer sortScore;

    /**
     * sourceType and handleType must be non-null on the entity, since both are unboxed with
     * intValue() below. For APPLET_SHOP rules, allocTargetCustomerType must also be non-null;
     * otherwise a NullPointerException is thrown.
     */
    public void entityToDto(LeadsChannelAllocRules leadsChannelAllocRules) {
        BeanUtils.copyProperties(leadsChannelAllocRules, this);
        this.setStatus(leadsChannelAllocRules.getStatus());
        //sourceString处理：去掉系统对接-前缀
        final String typeDesc = Optional.ofNullable(SourceType.getTypeDesc(this.getSourceType()))
                .map(item -> item.replace("系统对接-",""))
                .orElse("");
        // A null description becomes an empty string rather than null. A description of the form
        // "系统对接-X" is shown as "X".
        this.setSourceTypeStr(typeDesc);
        this.setSourceExplain(SourceType.getTypeExplain(this.getSourceType()));
        // This value can be overwritten further down for APPLET_SHOP rules, so the generic lookup
        // has to run before that special case.
        this.setHandleTypeStr(HandleTypeEnum.getTypeDesc(this.getHandleType()));
        this.setLibCapacityLimitedStr(LibCapacityLimitedEnum.getTypeDesc(this.getLibCapacityLimited()));
        this.setAllocTargetCustomerTypeStr(AllocTargetCustomerTypeEnum.getTypeDesc(this.getAllocTargetCustomerType()));
        this.setFullAmountCustomerTypeStr(FullAmountCustomerTypeEnum.getTypeDesc(this.getFullAmountCustomerType()));
        // 动态表单同步额外处理一些内容
        if (this.getSourceType().intValue() == SourceType.DYNAMIC_FORM_SYNC.getValue() &&
                HandleTypeEnum.TO_WECHAT.getValue() == this.getHandleType().intValue()) {
            // 加企微好友的情况
            this.setAddQwUserType(leadsChannelAllocRules.getAddQwUserType());
            // This runs only for dynamic form sync rules that add WeChat Work friends; for any
            // other combination, this method does not set addQwUserTypeStr.
            this.setAddQwUserTypeStr(AddQwUserType.getTypeDesc(this.getAddQwUserType()));
        }
        // 商品链接按规则分配到入企微时，做字段转变展示
        if(SourceType.APPLET_SHOP.getValue() == leadsChannelAllocRules.getSourceType().intValue() &&
                leadsChannelAllocRules.getHandleType().intValue() == HandleTypeEnum.TO_WECHAT.getValue()){
            // 分配到所显示二维码员工的临时库
            if(leadsChannelAllocRules.getAllocTargetCustomerType().intValue() == AllocTargetCustomerTypeEnum.TEMP_LIB.getValue()){
               // This replaces the generic handleType description from above with text naming the
               // employee whose QR code was shown. Allocation target types other than TEMP_LIB and
               // PRI_LIB keep the generic text.
               this.setHandleTypeStr("分配到所显示二维码员工的临时库");
            }
            // 分配到所显示二维码员工的私有库
            else if (leadsChannelAllocRules.getAllocTargetCustomerType().intValue() == AllocTargetCustomerTypeEnum.PRI_LIB.getValue()){
                this.setHandleTypeStr("分配到所显示二维码员工的私有库");
            }
        }
    }


    /**
     * Only same-named properties are copied, so the derived display strings are never turned back
     * into codes.
     */
    public LeadsChannelAllocRules dtoToEntity() {
        final LeadsChannelAllocRules leadsChannelAllocRules = new LeadsChannelAllocRules();
        BeanUtils.copyProperties(this, leadsChannelAllocRules);
        return leadsChannelAllocRules;
    }

    /**
     * When a check fails, Preconditions throws an IllegalArgumentException carrying the given
     * message. The id check comes first, so if both fields are null, only the id message is
     * reported.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "id不能为空");
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId 不能为空");
    }

    public void validateSourceType() {
        Preconditions.checkArgument(Objects.nonNull(sourceType), "sourceType is null");
    }

    /**
     * Unlike the Preconditions checks, this raises BusinessException with PARAM_ERROR. The checks
     * run in order: sourceType, then status presence, then status range.
     */
    public void validateStatus() {
        if (this.sourceType == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "类型不能为空");
        }
        if (this.status == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "状态不能为空");
        }
        // Only 0 and 1 are accepted; for example, status 2 fails with "状态参数不对".
        if (this.status.intValue() != 1 && this.status.intValue() != 0) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "状态参数不对");
        }
    }
}
