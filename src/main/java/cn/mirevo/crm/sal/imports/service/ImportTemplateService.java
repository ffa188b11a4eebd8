package cn.mirevo.crm.sal.imports.service;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.dal.imports.entity.ImportTemplate;

import com.kuaike.common.exception.BusinessException;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.lang.NonNull;

/**
 * 线索导入模板服务
 */
public interface ImportTemplateService {

    /**
     * 获取销售线的导入模板，不存在或已过期时重新生成
     */
    ImportTemplate getTemplate(@NonNull Long bizId, @NonNull Long productLineId, @NonNull Integer type, Integer templateType);

    /**
     * 按销售线当前的字段生成导入模板
     */
    ImportTemplate generate(@NonNull Long bizId, @NonNull String corpId, @NonNull Long productLineId, @NonNull Integer type, Integer templateType);

    /**
     * 根据指定字段、销售线生成excel，保存并返回下载地址
     *
     * @param headers 指定字段
     * @throws BusinessException
     */
    ImportTemplate generate(@NonNull Long bizId, @NonNull String corpId, @NonNull Long productLineId,
                            @NonNull List<LeadsConfBaseDto> headers, @NonNull Integer type, Integer templateType);

    /**
     * 保存excel并上传，返回文件地址
     */
    String saveWorkbook(XSSFWorkbook workbook, String corpId, String prefix) throws BusinessException;

    /**
     * 获取模板表头，排除“手机号1”至“手机号4”等字段，并补充数据渠道、绑定人两列
     */
    List<LeadsConfBaseDto> getHeaders(Long bizId, Long productLineId);
}
