/*
 * Records a stage change as before and after StageDto values and maps them into the
 * customer-center StageInfoDto. That result holds an old and a new CsStage, each built field by
 * field from the matching side.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.customer.center.dto.req.follow.CsStage;
import cn.mirevo.customer.center.dto.req.follow.StageInfoDto;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.ObjectUtils;

@ApiModel(value = "阶段更新模型")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
public class StageUpdateDto {

    @ApiModelProperty(value = "更新前阶段")
    private StageDto before;

    @ApiModelProperty(value = "更新后阶段")
    private StageDto after;


    /**
     * For a plain object like StageDto, ObjectUtils.isEmpty is true only for null, so each side is
     * mapped only when present. A change with only an after value yields a result whose oldStage
     * is left unset.
     */
    public StageInfoDto toStageInfoDto(){
        StageInfoDto stageInfoDto = new StageInfoDto();
        CsStage csStage = new CsStage();
        if (!ObjectUtils.isEmpty(before)) {
            csStage.setStageId(before.getId());
            csStage.setStageName(before.getStageName());
            csStage.setStageValue(before.getStageValue());
            csStage.setType(before.getType());
            stageInfoDto.setOldStage(csStage);
        }

        // A fresh CsStage is needed because the first one may already be stored as oldStage, and
        // reusing it would overwrite the old stage with the new values.
        csStage = new CsStage();
        if (!ObjectUtils.isEmpty(after)) {
            csStage.setStageId(after.getId());
            csStage.setStageName(after.getStageName());
            csStage.setStageValue(after.getStageValue());
            csStage.setType(after.getType());
            stageInfoDto.setNewStage(csStage);
        }

        return stageInfoDto;
    }

}
