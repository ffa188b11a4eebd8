package cn.mirevo.crm.dal.imports.mapper;

import cn.mirevo.crm.dal.imports.entity.ImportSubTask;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * ImportSubTask Mapper 接口
 */
public interface ImportSubTaskMapper extends BaseMapper<ImportSubTask> {

    /**
     * 根据编号获取最新的子任务
     * @param num 编号，即上传的文件名
     * @return 子任务
     */
    ImportSubTask getByNum(@Param("num") String num);

    /**
     * 根据任务id拿到子任务列表
     * @param taskId  任务id
     * @return  子任务列表
     */
    List<ImportSubTask> selectByTaskId(@Param("taskId") Long taskId);
}
