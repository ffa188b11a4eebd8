/*
 * Pushes users' new department ids into performance and leads data. For each user it writes the
 * node id to leads and leads-binding records. It also collects one statistic row per user for the
 * current calendar year and month. Those rows then update person performance statistics and
 * performance settings in two batch calls. All writes run with the first user's bizId bound to the
 * current thread, and it is cleared in a finally block.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.service.CrmPerformanceService;
import cn.mirevo.crm.common.service.dto.req.CrmUserDto;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.performance.entity.PersonPerformanceStatistic;
import cn.mirevo.crm.dal.performance.mapper.PerformanceSettingMapper;
import cn.mirevo.crm.dal.performance.mapper.PersonPerformanceStatisticMapper;
import cn.mirevo.crm.dal.util.BizTableContext;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmPerformanceServiceImpl implements CrmPerformanceService {

    private static final Logger log = LoggerFactory.getLogger(CrmPerformanceServiceImpl.class);

    @Autowired
    private PersonPerformanceStatisticMapper performanceStatisticMapper;

    @Autowired
    private PerformanceSettingMapper performanceSettingMapper;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Override
    public void updatePerformanceUserDeptId(List<CrmUserDto> userDtos) {
        log.info("updatePerformanceUserDeptId,userDtos:{}", userDtos);
        // A null or empty list logs a warning and returns before any bizId is set, so nothing is
        // written.
        if (CollectionUtils.isEmpty(userDtos)) {
            log.warn("updatePerformanceUserDeptId,userDtos集合为空");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; March reads 2 and is stored as
        // 3. Year and month are read once, so every row in the batch gets the same period.
        int month = calendar.get(Calendar.MONTH) + 1;


        // The first user's bizId is bound for the whole list, so all users are expected to share
        // one biz; each row still carries its own user's bizId.
        BizTableContext.putBizId(userDtos.get(0).getBizId());
        try {
        List<PersonPerformanceStatistic> performanceStatistics = Lists.newArrayList();
        for (CrmUserDto userDto : userDtos) {
            PersonPerformanceStatistic performanceStatistic = new PersonPerformanceStatistic();
            performanceStatistics.add(performanceStatistic);
            performanceStatistic.setBizId(userDto.getBizId());
            performanceStatistic.setYear(year);
            performanceStatistic.setMonth(month);
            performanceStatistic.setUserId(userDto.getUserId());
            // The user's node id is stored as the department id, here and in both leads updates
            // below.
            performanceStatistic.setDeptId(userDto.getNodeId());

            // The leads updates run one call per user inside the loop. The statistic and setting
            // updates wait until all rows are built.
            leadsLibMapper.updateBindingDeptIdByUserId(userDto.getNodeId(), userDto.getUserId());
            leadsBindingInfoMapper.updateBindingDeptIdByUserId(userDto.getNodeId(), userDto.getUserId());
        }
        // The same row list drives both batch updates, so each receives the current year and month
        // with every user's new department.
        performanceStatisticMapper.updateUserDeptId(performanceStatistics);
        performanceSettingMapper.updateUserDeptId(performanceStatistics);
        } finally {
            // Clears the bizId even if a mapper call throws, so no later work on this thread
            // inherits it.
            BizTableContext.clear();
        }
    }


}
