/*
 * Field configuration rows get MyBatis-Plus generic CRUD plus custom queries, each scoped by
 * business id and all but one also by product line. The @Param names are what the SQL binds, not
 * the Java parameter names.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.LeadsConfig;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 字段配置 Mapper 接口
 * </p>
 *
 */
public interface LeadsConfigMapper extends BaseMapper<LeadsConfig> {

    Integer getMaxSeq(@Param("bizId") Long bizId);

    /**
     * The whole list is bound under the name list, and the result is the int count MyBatis reports
     * for the statement.
     */
    int insertBatch(@Param("list") List<LeadsConfig> list);

    /**
     * All five filters are boxed types, so any of them may be passed as null.
     */
    List<LeadsConfig> queryList(@Param("bizId") Long bizId,
                                @Param("productLineId") Long productLineId,
                                @Param("configType") Integer configType,
                                @Param("isSystem") Integer isSystem,
                                @Param("isEnable") Integer isEnable);

    List<LeadsConfig> searchableList(@Param("bizId") Long bizId, @Param("productLineId") Long productLineId);

    List<LeadsConfig> getAllNeedMakeTagGroupConfigs(@Param("bizId") Long bizId, @Param("productLineId") Long productLineId);

    /**
     * Returns only the field names as strings, not full config rows.
     */
    List<String> queryCustomFieldNames(@Param("bizId") Long bizId, @Param("productLineId") Long productLineId);

}
