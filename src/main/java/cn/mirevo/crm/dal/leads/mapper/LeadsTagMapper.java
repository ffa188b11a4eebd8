/*
 * Links leads to string tag ids through batch insert, tags per leads, and leads ids matching tags.
 * The all-tags and any-tag queries return Sets, so duplicate leads ids collapse there.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsTag;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface LeadsTagMapper extends BaseMapper<LeadsTag> {
    /**
     * leadsIds is scoped by bizId; no match gives an empty list.
     */
    List<LeadsTag> getByLeasIds(@Param("bizId") Long bizId, @Param("leadsIds") Collection<Long> leadsIds);

    /**
     * labelIds is bound as tagIds. Tag ids are Strings and leads ids are Longs, and this List
     * return does not collapse repeated leads ids.
     */
    List<Long> getLeadsIdByTagIds(@Param("bizId") Long bizId, @Param("tagIds") Collection<String> labelIds);

    void insertBatch(@Param("leadsTags") List<LeadsTag> leadsTagList);

    /**
     * 根据打标签的结果,查询符合所有标签的数据
     *
     * @param bizId
     * @param tagIdIds
     * @return
     */
    Set<Long> selectSameMeetTagLeadsIds(@Param("bizId") Long bizId,
                                        @Param("tagIds") Collection<String> tagIdIds);

    /**
     * 根据打标签的结果,查询符合任意标签的
     *
     * @param bizId
     * @param tagIdIds
     * @return
     */
    Set<Long> selectMeetOneOfTagLeadsIds(@Param("bizId") Long bizId,
                                         @Param("tagIds") Collection<String> tagIdIds);


}
