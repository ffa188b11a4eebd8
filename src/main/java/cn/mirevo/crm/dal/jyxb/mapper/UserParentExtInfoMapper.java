/*
 * Fetches one parent extension record from the "jiayouxueba" data source.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.UserParentExtInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserParentExtInfoMapper extends BaseMapper<UserParentExtInfo> {

    /**
     * The parentId is a String here; for a single-row result, null means no match and several rows
     * make MyBatis throw.
     */
    UserParentExtInfo queryByParentId(@Param("parentId")String parentId);
}
