package cn.mirevo.crm.dal.canal.mapper;

import cn.mirevo.crm.dal.canal.entity.CanalFetchData;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CanalFetchDataMapper extends BaseMapper<CanalFetchData> {
    /**
     * 根据库名、表名、canal主键id、回滚时间和回滚类型查询数据
     * @param schemaName  数据库名字
     * @param tableName  表名字
     * @param canalId    canal主键id
     * @param esTime    canal回滚时间
     * @param type    回滚类型
     * @return List<CanalFetchData>
     */
    List<CanalFetchData>   queryByDatabaseName(@Param("schemaName") String schemaName, @Param("tableName") String tableName,
                                     @Param("canalId") Long canalId, @Param("esTime") Long esTime, @Param("type") Integer type);
}
