package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmUserDto;

import java.util.List;

/**
 * crm中业绩接口
 */
public interface CrmPerformanceService {

    /**
     * 更新业绩表中用户的部门ID
     */
    void updatePerformanceUserDeptId(List<CrmUserDto> userDtos);

}
