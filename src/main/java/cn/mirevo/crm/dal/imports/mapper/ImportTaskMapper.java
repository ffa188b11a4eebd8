package cn.mirevo.crm.dal.imports.mapper;

import cn.mirevo.crm.dal.imports.dto.ImportTaskQuery;
import cn.mirevo.crm.dal.imports.entity.ImportSubTask;
import cn.mirevo.crm.dal.imports.entity.ImportTask;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * ImportTask Mapper 接口
 */
public interface ImportTaskMapper extends BaseMapper<ImportTask> {

    /**
     * 根据编号获取最新的任务
     * @param bizId 商户id
     * @param num 编号，即上传的文件名
     * @return 任务
     */
    ImportTask getByNum(@Param("bizId")Long bizId, @Param("num") String num);

    int queryCount(ImportTaskQuery query);

    /**
     * Takes the same query type as queryCount; its fields are likewise referenced directly in the
     * statement.
     */
    List<ImportTask> queryList(ImportTaskQuery query);

    /**
     * 追加重复数据到导入任务数据
     * @param subTask 子任务信息
     * @return 影响的行数
     */
    int append(ImportSubTask subTask);

    /**
     * 根据任务id列表和商户id，返回符合条件的任务
     * @param bizId 商户id
     * @param ids 任务id列表
     * @return 符合条件的任务
     */
    List<ImportTask> getByIds(@Param("bizId")Long bizId, @Param("ids")Collection<Long> ids);

    /**
     * 根据导入名称拿到线索id列表
     * @param bizId 商户id
     * @param importTaskName 导入名称
     * @param leadIds 线索id列表
     * @return 线索id列表
     */
    List<Long> getLeadIdsByImportTaskName(@Param("bizId") Long bizId,
                                          @Param("importTaskName")String importTaskName,
                                          @Param("leadIds") Collection<Long> leadIds);
}
