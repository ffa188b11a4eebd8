package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryDto;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryResultDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 线索列表的公共筛选与展示：企微好友、订单条件、业务字段、标签、渠道标签
 */
public interface LeadsCommonService {

    /**
     * 线索的企微好友（已绑定的成员）
     *
     * @return 线索id -> 成员（编号, 姓名）
     */
    Map<Long, List<StrIdAndNameDto>> getWeworkUserByLeadsIds(Long bizId, Collection<Long> leadsIds);

    /**
     * 成员（编号）的企微外部联系人id
     */
    List<String> getContactUserId(String userNum, Long bizId);

    /**
     * 符合订单条件的客户编号
     *
     * @param orderUserIds 成单成员编号
     * @param orderNo 订单编号
     * @param productId 商品编号（多个用逗号分隔）
     * @param outProductId 自定义商品编号（多个用逗号分隔）
     */
    List<String> getCustomerNumByOrder(Long bizId, List<String> orderUserIds, String orderNo, String productId,
                                       String outProductId);

    /**
     * 符合全部业务字段条件的线索id，leadsIds 不为空时只在其中筛选
     */
    List<Long> getLeadsIdByBusinessQuery(Long bizId, List<BusinessQuery> businessQueries, Collection<Long> leadsIds);

    /**
     * 按标签筛选线索：包含标签命中的线索id与要排除的线索id；指定了包含标签却没有命中时返回 null
     */
    LeadsTagQueryResultDto getLeadsIdsByTags(LeadsTagQueryDto queryDto);

    /**
     * 渠道对应的企微标签id，渠道不存在时为 null
     */
    String getTagIdByChannelId(Long bizId, Long channelId);
}
