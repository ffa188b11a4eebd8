package cn.mirevo.crm.sal.imports.service;

import cn.mirevo.crm.common.dto.StrIdDto;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.sal.imports.dto.ImportContext;
import cn.mirevo.crm.sal.imports.dto.ImportProgress;
import cn.mirevo.crm.sal.imports.dto.req.RawLeadsAddTaskReq;
import cn.mirevo.crm.sal.imports.dto.resp.RawLeadsTaskProgressResp;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;

import org.springframework.web.multipart.MultipartFile;

/**
 * 线索批量导入服务
 */
public interface RawLeadsImportService {

    /**
     * 创建导入任务，返回子任务编号
     */
    String addTask(RawLeadsAddTaskReq params, MultipartFile multipartFile);

    /**
     * 查询导入进度
     */
    RawLeadsTaskProgressResp getTaskProgress(StrIdDto params);

    /**
     * 更新导入进度（缓存）
     */
    void updateImportProgress(ImportProgress progress);

    /**
     * 导入结束，保存子任务结果
     */
    void onFinished(ImportProgress progress);

    /**
     * 保存客户、线索并按规则分配
     */
    void doSaveAndAlloc(RawLeadsAddTaskReq params, ImportContext context, RawLeadsLib rawLeadsLib, WhereDto where);

    /**
     * 校验字段长度
     */
    void validateDataLength(RawLeadsLib rawLeadsLib);

    /**
     * 创建或更新客户
     */
    CustomerLib saveOrUpdateCustomer(RawLeadsLib rawLeadsLib, WhereDto where, String moduleType);

    /**
     * 创建或更新线索
     */
    LeadsLib saveOrUpdateLeads(RawLeadsLib rawLeadsLib, WhereDto where, String moduleType);
}
