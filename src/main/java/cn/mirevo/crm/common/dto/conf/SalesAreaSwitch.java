/*
 * Wraps the sales-area on/off setting as an int flag.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @notes 销售区域开关
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ApiModel("销售区域开关")
public class SalesAreaSwitch {

    @ApiModelProperty("销售区域设置是否启用：0=false；1=true")
    private int isOpen;

    /**
     * Only the value 1 yields true; 0 or any other number, such as 2, yields false.
     */
    public boolean isOpen() {
        return isOpen == 1;
    }

}
