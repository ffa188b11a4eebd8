/*
 * Declares follow-up operations on leads: recording a follow from several input shapes, querying
 * the latest record, count and record lists per lead id, paging follow responses by lead number,
 * changing stage and tags, and follow-appointment statistics, listing, click and creation calls.
 * Corporation ids arrive as String in some methods and Long in others, so callers convert as
 * needed.
 */
package cn.mirevo.crm.sal.follow.service;

import cn.mirevo.crm.common.dto.conf.LeadsConfExtend;
import cn.mirevo.crm.common.dto.follow.FollowRespDto;
import cn.mirevo.crm.dal.leads.dto.FollowAppointmentStatisticItem;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentListItem;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentListReq;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentStatisticReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FollowService {

    LeadsLib follow(String corpId, Integer type, Long leadsId, String leadsNum, List<String> tags, String conf, Long customerId,
            String customerNum, String customerName, String memberNo, Integer memberType, String remark);

    /**
     * This overload and the next differ in config input, a LeadsConfExtend here and a string-keyed
     * field map plus an anonymous id there; neither returns the lead, unlike the first follow.
     */
    void follow(String fid, Integer type, Long leadsId, String leadsNum, LeadsConfExtend leadsConfExtend, List<String> tags,
            String remark, Long form, String leadsName, String leadsPhone, String leadsExtra, Integer inteSource) ;

    void follow(String fid, Integer type, Long leadsId, String leadsNum, Map<String, String> confFields, List<String> tags,
            String remark, Long form, String leadsName, String leadsPhone, String leadsExtra, Integer inteSource, String anonymousId) ;


    /**
     * Batch lookups return maps keyed by lead id, holding one latest record or one count per id.
     */
    Map<Long, LeadsFollowRecord> queryLatestByLeadsIds(Long corpId, Collection<Long> leadsIds);

    Map<Long, Integer> countByLeadsIds(Long corpId, Collection<Long> leadsIds);

    List<FollowRespDto> list(Long fid, String leadsNum, PageDto req);


    /**
     * 阶段修改
     * @param fid 机构ID
     * @param type 类型
     * @param stageId 销售阶段ID
     * @param remark 备注
     * @param json 客户数据
     */
    void modStage(String fid, Long stageId, String remark, JsonContentDto json, Integer type);

    /**
     * 批量修改标签
     */
    void modTags(String corpId, List<String> tags);

    Map<Long, List<LeadsFollowRecord>> followRecordMap(Long corpId, Long userId, boolean desc, Collection<Long> leadsIds);

    boolean multifollowShare(Long corpId);

    List<FollowAppointmentStatisticItem> followAppointmentStatistics(FollowAppointmentStatisticReq req);

    List<FollowAppointmentListItem> followAppointList(FollowAppointmentListReq req);

    void followAppointmentClick(Long id);

    /**
     * Creating an appointment takes the lead, its binding info and the follow record together.
     */
    void addFollowAppointment(Long corpId, LeadsLib leadsLib, LeadsBindingInfo leadsBindingInfo, LeadsFollowRecord leadsFollowRecord);
}
