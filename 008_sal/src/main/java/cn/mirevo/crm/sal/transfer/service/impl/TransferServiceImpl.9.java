package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TransferServiceImpl implements TransferService {

    @Autowired
    private AreaService areaService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private DeptLibMapper deptLibMapper;

    @Autowired
    private ProductLineService productLineService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Resource
    private LeadsOperateService leadsOperateService;

    @Resource
    private NodeService nodeService;

    @Resource
    private LeadsCommonService leadsCommonService;

    @Autowired
    private BusinessQueryService businessQueryService;

    private Page<DeptLeadsDto> getDeptLeadsDto(PublicLeadsQueryReq params, Long bizId) {
        if (!leadsOperateService.isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 无明确管辖部门时，退回到当前用户所在部门
        if (!manageNodeIds.contains(0L)
                && !org.apache.commons.collections4.CollectionUtils.isEmpty(manageNodeIds)
                && (manageNodeIds.size() != 1 || !manageNodeIds.contains(null))) {
        } else {
            if (currentUser.getUserNodeId() == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无部门管辖权限");
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }
        if (StringUtils.isNotBlank(params.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
            manageNodeIds = Collections.singleton(deptId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        LeadsDeptQueryDto queryDto = BeanUtil.convert(params, LeadsDeptQueryDto.class);
        //bizId
        queryDto.setBizId(bizId);
        queryDto.setDeptIds(manageNodeIds);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            //产品线
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getChannelNums())) {
            //渠道
            queryDto.setChannelIds(scrmChannelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        if(StringUtils.isNotBlank(params.getBelongsUserId())){
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(contactIds)) {
                return null;
            }
            queryDto.setContactIds(contactIds);
        }
        // 构建自定义表单查询条件
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            String alias = "b";
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, alias, 2);
                builder.append(line).append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo()) || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getDeptLeadsDto: transferService, 获取客户Id异常", e);
            }
            log.info("getDeptLeadsDto: transferService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        log.info("getDeptLib queryDto={}", queryDto);
        PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
        return deptLibMapper.queryList(queryDto);
    }

}
