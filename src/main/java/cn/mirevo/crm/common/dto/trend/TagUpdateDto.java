/*
 * Records a tag change as before and after lists of id-name pairs and converts them into the
 * customer-center TagInfoDto. Each pair becomes a CsTag with the same id and name, keeping list
 * order.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.customer.center.dto.req.follow.CsTag;
import cn.mirevo.customer.center.dto.req.follow.TagInfoDto;

import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ApiModel(value = "标签更新模型")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
public class TagUpdateDto {

    @ApiModelProperty(value = "更新前标签")
    private List<StrIdAndNameDto> before;

    @ApiModelProperty(value = "更新后标签")
    private List<StrIdAndNameDto> after;


    /**
     * Both lists must be non-null, since forEach on null throws NullPointerException. Empty lists
     * give empty oldTag and newTag lists, and duplicate entries are copied as they are rather than
     * merged.
     */
    public TagInfoDto toTagInfoDto(){
        List<CsTag> oldTag = Lists.newArrayList();
        before.forEach(tag -> {
            CsTag csTag = new CsTag();
            csTag.setTagId(tag.getId());
            csTag.setTagName(tag.getName());
            oldTag.add(csTag);
        });

        List<CsTag> newTag = Lists.newArrayList();
        after.forEach(tag -> {
            CsTag csTag = new CsTag();
            csTag.setTagId(tag.getId());
            csTag.setTagName(tag.getName());
            newTag.add(csTag);
        });

        // Both lists are always set on the result, even when empty, unlike the stage conversion,
        // which leaves a missing side unset.
        TagInfoDto tagInfoDto = new TagInfoDto();
        tagInfoDto.setOldTag(oldTag);
        tagInfoDto.setNewTag(newTag);

        return tagInfoDto;
    }

}
