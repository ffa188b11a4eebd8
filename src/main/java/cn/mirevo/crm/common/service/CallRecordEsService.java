package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.dto.jyxb.CallStatisticResp;
import cn.mirevo.crm.common.dto.jyxb.CustomerCallStatisticData;
import cn.mirevo.crm.common.dto.jyxb.Mobile2UserId;
import cn.mirevo.crm.common.dto.jyxb.SpecifyBindingUserCallDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
* 电话
*/
public interface CallRecordEsService {

    /**
     * 0：未接通 1:接通
     * 查询两个时间内，某客户通话次数
     * @param eduId 教育机构id
     * @param customerId 客户id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param isCalled 是否接通
     * @return
     */
    Long queryCustomerCallCountByTimes(Long eduId, Long customerId, Date startTime, Date endTime, boolean isCalled);

    /**
     * 0：未接通 1:接通
     * 查询某个时间段内，拨打的次数（通话次数）
     *
     * @param eduId     教育机构id
     * @param userId    员工id
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param isCalled 是否接通
     * @return count
     */
    Long queryCallCountByTime(Long eduId, Long userId, Date startTime, Date endTime, boolean isCalled);

    /**
     * 电话统计
     * 0：未接通 1:接通
     * 查询某个时间段内，拨打的次数（通话次数） 通话时长（分钟）
     * @param eduId 教育机构edu_id
     * @param userId
     * @param startTime
     * @param endTime
     * @return
     */
    CallStatisticResp callStatisticSingleUser(Long eduId, Long userId, Date startTime, Date endTime);

    /**
     * 多员工批量查询电话统计
     * @param eduId 教育机构edu_id
     * @param startTime
     * @param endTime
     * @return
     */
    List<CallStatisticResp> callStatistic(Long eduId, Date startTime, Date endTime);

    /**
     * 通过手机号集合查询客户通话情况
     * @param eduId
     * @param mobiles
     * @return
     */
    List<CustomerCallStatisticData> queryCustomerCallStatistic(Long eduId, Collection<String> mobiles);

    /**
     * 查询客户通话详情（待接通客户列表展示用），
     * 带userId的查询条件，每条mobile（手机号）到具体的sale（跟进销售），
     * 一个mobile对多条sale（因多个员工可能拨打同手机号）
     * @param eduId
     * @param mobile2UserIds
     * @return
     */
    List<SpecifyBindingUserCallDto> querySpecifyBindingUserCallStatistic(Long eduId, Collection<Mobile2UserId> mobile2UserIds);

}
