package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.ContentItemList;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Runs on jiayouxueba. The two name lookups take one parameter without Param and return a boxed
 * Integer, which is null when no row matches.
 */
@DS("jiayouxueba")
public interface ContentItemListMapper extends BaseMapper<ContentItemList> {
    /**
     * 通过 id 查询名称
     * @param ids id列表
     * @return map
     */
    @MapF2F
    Map<Long, String> selectByIds(@Param("ids") Collection<Long> ids);

    /**
     * 通过年级名称获取年级id
     * @param gradeName 年级名称
     * @return id
     */
    Integer getGradeIdByName(String gradeName);

    /**
     * 通过科目名称获取科目id
     * @param subjectName 科目名称
     * @return id
     */
    Integer getSubjectIdByName(String subjectName);
}
