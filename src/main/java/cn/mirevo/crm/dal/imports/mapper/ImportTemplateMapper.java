package cn.mirevo.crm.dal.imports.mapper;

import cn.mirevo.crm.dal.imports.entity.ImportTemplate;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

/**
 * ImportTemplate Mapper 接口
 */
public interface ImportTemplateMapper extends BaseMapper<ImportTemplate> {

    /**
     * 根据标准编码获取模板
     * @param bizId 商户id
     * @param productLineId 产品线id
     * @param type 标准编码
     * @param templateType 模板类型
     * @return 模板
     */
    ImportTemplate getTemplate(@Param("bizId") Long bizId,
                               @Param("productLineId") Long productLineId,
                               @Param("type") Integer type,
                               @Param("templateType") Integer templateType);

    /**
     * 查询产品线在指定的导入模板是否存在
     * @param bizId 商户id
     * @param productLineId 产品线id
     * @param templateType 模板类型
     * @return 存在的模板数量
     */
    int countAllExist(
            @Param("bizId") Long bizId,
            @Param("productLineId") Long productLineId,
            @Param("templateType") Integer templateType);
}
