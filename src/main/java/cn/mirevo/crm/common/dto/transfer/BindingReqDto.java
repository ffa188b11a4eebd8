/*
 * Carries a request to bind a batch of leads to one user, moving them from a source library type
 * to a target library type. The leads are identified by lead numbers or by ids. validate() uses
 * Guava Preconditions and throws IllegalArgumentException with a Chinese message at the first rule
 * that fails.
 */
package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.SourceType;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BindingReqDto {

    /**
     * 需要绑定的线索列表
     */
    private List<String> leadsNumList;

    /**
     * 绑定前线索的类型
     */
    private Integer fromLeadsType;

    /**
     * 绑定后线索转移到的库
     */
    private Integer toLeadsType;

    /**
     * 绑定人
     */
    private Long toBindingUserId;

    /**
     * 操作类型
     */
    private OperatorType operatorType;

    /**
     * Alternative to leadsNumList; validate() accepts a request that fills either list or both.
     */
    private List<Long> leadsIdList;

    /**
     * 是否校验销售覆盖区域
     */
    @Builder.Default
    private boolean validateSalesArea = true;

    /**
     * 是否校验有效库量限制
     */
    @Builder.Default
    private boolean validateRecycle = true;

    private SourceType sourceType;

    /**
     * 任务名称，用于生成推送记录
     */
    private String taskName;
    /**
     * 个人库可流入量excel导入指定对象可流入量(此处目前只用于记录绑定记录,不作校验)
     */
    private Integer libCapacityLimited;
    /**
     * 满溢人数(用于记录,不参与校验)
     */
    private Integer fullAmountCustomerType;
    /**
     * 分配目标实际顾客数(用于记录,不参与校验)
     */
    private Integer allocTargetCustomerType;

    /**
     * 参数校验
     */
    public void validate(){
        // Passes when at least one of the two lists is non-empty; a null list counts as empty.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsNumList)
                || CollectionUtils.isNotEmpty(leadsIdList), "线索列表为空");

        List<Integer> bindingFromTypeList = Lists.newArrayList(
                LeadsType.LEADS.getValue(),
                LeadsType.PUBLIC_LIB.getValue(),
                LeadsType.ABANDON_LIB.getValue(),
                LeadsType.DEPT_LIB.getValue()
        );
        // contains compares Integer values with equals, so a boxed fromLeadsType matches by value
        // and not by identity.
        Preconditions.checkArgument(bindingFromTypeList.contains(fromLeadsType), "绑定前的线索类型不合法");

        // Only temp, private or contract libraries are valid targets; department, public and
        // abandon libraries are rejected here.
        List<Integer> bindingToTypeList = Lists.newArrayList(
                LeadsType.TEMP_LIB.getValue(),
                LeadsType.PRIVATE_LIB.getValue(),
                LeadsType.CONTRACT_LIB.getValue()
        );
        Preconditions.checkArgument(bindingToTypeList.contains(toLeadsType), "绑定后的线索类型不合法");

        // The checks run in order, so when several rules fail only the first message is reported.
        Preconditions.checkArgument(Objects.nonNull(toBindingUserId), "绑定人为空");
        Preconditions.checkArgument(Objects.nonNull(operatorType), "操作类型为空");

    }

}
