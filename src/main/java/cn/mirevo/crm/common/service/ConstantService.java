package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.dto.jyxb.AllConstantReq;
import cn.mirevo.crm.common.dto.jyxb.AllConstantResp;
import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.JYXBConstantType;

import java.util.Map;

/**
 * 常量
 */
public interface ConstantService {
    /**
     * 常量数据
     * @param req 请求
     * @return constantResp
     */
    AllConstantResp constant(AllConstantReq req);

    /**
     * 通过类型拿常量数据
     * @param jyxbConstantType 常量类型
     * @return 常量数据
     */
    Map<Long, String> getConstantMap(JYXBConstantType jyxbConstantType);

    /**
     * 清理缓存
     * @param jyxbConstantType 常量类型
     */
    void clearCache(JYXBConstantType jyxbConstantType);

    /**
     * 数据变更
     * @param canalKafkaData canal
     */
    void handleChange(CanalKafkaData canalKafkaData);

}
