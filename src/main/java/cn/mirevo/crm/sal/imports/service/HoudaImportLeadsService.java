package cn.mirevo.crm.sal.imports.service;

/**
 * 厚大小程序客户导入服务
 */
public interface HoudaImportLeadsService {

    /**
     * 从厚大小程序分页拉取客户，已存在的线索补充业务字段，不存在的新增线索
     *
     * @param startPageNum 起始页码
     */
    void importAppletCustomer(Integer startPageNum);
}
