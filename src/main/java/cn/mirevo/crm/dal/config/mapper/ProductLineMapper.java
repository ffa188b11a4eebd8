package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.config.entity.ProductLine;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 产品线 Mapper 接口
 * </p>
 *
 */
public interface ProductLineMapper extends BaseMapper<ProductLine> {

    /**
     * The SQL sees the argument as num, not customNum. The result is a boxed Long, so a miss comes
     * back as null.
     */
    Long getIdByNum(@Param("bizId") Long bizId, @Param("num") String customNum);

    /**
     * The id is likewise bound as id, whatever its Java name.
     */
    String getNumById(@Param("bizId") Long bizId, @Param("id") Long productLine);

    /**
     * Per the declared type, keys are product line ids and values are their names.
     */
    @MapF2F
    Map<Long, String> queryNames(@Param("bizId") Long bizId, @Param("ids") Collection<Long> productLineIds);

    List<ProductLine> queryListByBizId(@Param("bizId") Long bizId);

    /**
     * 商户的默认销售线（最早建的未删除销售线），没有时为 null
     */
    ProductLine getDefaultByBizId(@Param("bizId") Long bizId);
}
