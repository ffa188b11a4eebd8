/*
 * Two switches for masking the middle four digits of mobile numbers, one for list views and one
 * for detail views.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("手机号加密设置")
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class MobileEncryConf {

    /**
     * Primitive ints default to 0, so an omitted switch leaves masking off.
     */
    @ApiModelProperty("列表中间四位是否加密：0=false，1=true")
    private int listEncry;

    @ApiModelProperty("详情中间四位是否加密：0=false，1=true")
    private int detailEncry;

}
