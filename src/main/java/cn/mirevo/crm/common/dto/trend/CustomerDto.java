/*
 * Carries a customer's field updates and converts them into the customer-center LeadsInfoDto. Each
 * FieldUpdateInfo is copied into a new CsFieldUpdateInfo by matching property names, and the list
 * order is kept.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.customer.center.dto.req.follow.CsFieldUpdateInfo;
import cn.mirevo.customer.center.dto.req.follow.LeadsInfoDto;

import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

@ApiModel(value = "客户信息模型")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CustomerDto {

    @ApiModelProperty(value = "更新字段列表")
    private List<FieldUpdateInfo> fields;


    /**
     * fields must be non-null, or forEach throws NullPointerException; an empty list yields a
     * LeadsInfoDto with an empty field list.
     */
    public LeadsInfoDto toLeadsInfoDto(){
        List<CsFieldUpdateInfo> fieldUpdateInfos = Lists.newArrayList();
        fields.forEach(fieldUpdateInfo -> {
            CsFieldUpdateInfo csFieldUpdateInfo = new CsFieldUpdateInfo();
            // Spring's copyProperties copies only properties that are readable on the source and
            // writable on the target under the same name with assignable types. Any others keep
            // their defaults.
            BeanUtils.copyProperties(fieldUpdateInfo, csFieldUpdateInfo);
            fieldUpdateInfos.add(csFieldUpdateInfo);
        });

        LeadsInfoDto leadsInfoDto = new LeadsInfoDto();
        leadsInfoDto.setFields(fieldUpdateInfos);

        return leadsInfoDto;

    }


}
