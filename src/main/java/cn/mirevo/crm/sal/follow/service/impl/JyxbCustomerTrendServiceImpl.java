/*
 * Builds customer-trend records that describe how leads moved between owners, and stores them.
 * Each method resolves the source, target and operator into num/name pairs through the user and
 * org lookups. It packs them with the operation code into a TransDto and serializes that with
 * fastjson into the record's JSON content. The batch-style methods hand a list to the sync service
 * and then batch-insert it. bind2Dept instead goes through insertCustomerTrend, which inserts
 * first and syncs afterwards. A null operator id always becomes the system pair with id "0".
 */
package cn.mirevo.crm.sal.follow.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.trend.TransDto;
import cn.mirevo.crm.common.enums.JyxbOperatorType;
import cn.mirevo.crm.common.enums.TrendType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;
import cn.mirevo.crm.dal.leads.mapper.CustomerTrendMapper;
import cn.mirevo.crm.sal.follow.service.JyxbCustomerTrendService;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgSimpleInfo;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JyxbCustomerTrendServiceImpl implements JyxbCustomerTrendService {

	private static final Logger log = LoggerFactory.getLogger(JyxbCustomerTrendServiceImpl.class);
	
	/**
	 * Resolves a user id to the num and name written into the trend JSON.
	 */
	@Resource
	private ScrmUserService scrmUserService;

	/**
	 * Resolves a department within a bizId to its num and name.
	 */
	@Resource
    private NodeService nodeService;

	@Resource
	private CustomerTrendMapper customerTrendMapper;

	/**
	 * Receives new trends, either as a list before a batch insert or singly after
	 * insertCustomerTrend.
	 */
	@Resource
	private CustomerSyncService customerSyncService;

	/**
	 * Supplies each record's num and is called once per record.
	 */
	@Resource
	private IdGen idGen;

	/**
	 * Writes one trend per leads id. Source and target can each come from a user or a department.
	 * When both are given, the department wins because its lookup runs second and overwrites the
	 * user pair. For example, fromUserId=5 with fromDeptId=9 records department 9 as the source.
	 * When neither is given, the system pair is used.
	 */
	@Override
	public void release(Long bizId, Collection<Long> leadsIds,JyxbOperatorType operatorType, Long fromUserId, Long fromDeptId, Long toUserId, Long toDeptId,
						Long opUserId, String releaseReason) {
		StrIdAndNameDto releaseFrom = null;
		StrIdAndNameDto bindTo = null;
		if(fromUserId != null) {
			UserSimpleInfo releaseUser = scrmUserService.getById(fromUserId);
			releaseFrom = new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName());
		}
		if(fromDeptId != null) {
			OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, fromDeptId);
			releaseFrom = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());
		}
		if(releaseFrom == null) {
			releaseFrom = new StrIdAndNameDto("0", "系统");
		}
		
		if(toUserId != null) {
			UserSimpleInfo releaseUser = scrmUserService.getById(toUserId);
			bindTo = new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName());
		}
		if(toDeptId != null) {
			OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, toDeptId);
			bindTo = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());
		}
		if(bindTo == null) {
			bindTo = new StrIdAndNameDto("0", "系统");
		}
		// The operator is looked up once and reused for every leads id.
		UserSimpleInfo opUser = null;
		if(opUserId != null) {
			opUser = scrmUserService.getById(opUserId);
		}
		List<CustomerTrend> trendList = Lists.newArrayList();
		for(Long leadsId : leadsIds) {
			TransDto dto = TransDto.builder()
    				.op(operatorType.getValue())
    				.releaseFrom(releaseFrom)
					.bindTo(bindTo)
					.releaseReason(releaseReason)
					.build();
			// The operator pair carries the raw opUserId as its id, not the user's num as the
			// source and target pairs do.
			if(opUser == null) {
				dto.setOpUser(new StrIdAndNameDto("0", "系统"));
			}else {
				dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
			}
			//插入客户动态表
			CustomerTrend trend = new CustomerTrend();
			trend.setNum(idGen.getNum());
			trend.setBizId(bizId);
			// Corp and user ids come from the current login, with no fallback in this method.
			trend.setCorpId(LoginUtils.getCurrentUserCorpId());
			// Every record uses the alloc trend type. The kind of move is told apart only by op
			// inside the JSON.
			trend.setTrendType(TrendType.alloc.getValue());
			trend.setLeadsId(leadsId);
			trend.setCreateBy(LoginUtils.getCurrentUserId());
			trend.setUpdateBy(LoginUtils.getCurrentUserId());
			trend.setCreateTime(new Date());
			trend.setUpdateTime(new Date());
			trend.setJsonContent(JSONObject.toJSONString(dto));
			
			trendList.add(trend);
		}
		// An empty leadsIds writes nothing. The list goes to the sync service before the batch
		// insert, so if the sync throws, the insert is not reached.
		if(CollectionUtils.isNotEmpty(trendList)) {
			customerSyncService.syncTrends(bizId, trendList);
			customerTrendMapper.insertBatch(trendList);
		}
	}


	/**
	 * Writes a single trend for one lead moving to department toDeptId. As in release, a
	 * department source overrides a user source. With neither given, however, releaseFrom stays
	 * null instead of becoming the system pair. toDeptId is looked up with no null check.
	 */
	@Override
	public void release2DeptLib(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long fromUserId, Long fromDeptId, Long toDeptId, Long opUserId,String releaseReason) {
		StrIdAndNameDto releaseFrom = null;
		if(fromUserId != null) {
			UserSimpleInfo releaseUser = scrmUserService.getById(fromUserId);
			releaseFrom = new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName());
		}
		if(fromDeptId != null) {
			OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, fromDeptId);
			releaseFrom = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());
		}

		OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, toDeptId);
		StrIdAndNameDto bindTo = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());


		UserSimpleInfo opUser = null;
		if(opUserId != null) {
			opUser = scrmUserService.getById(opUserId);
		}
		List<CustomerTrend> trendList = Lists.newArrayList();

		TransDto dto = TransDto.builder()
				.op(operatorType.getValue())
				.releaseFrom(releaseFrom)
				.bindTo(bindTo)
				.releaseReason(releaseReason)
				.build();
		if(opUser == null) {
			dto.setOpUser(new StrIdAndNameDto("0", "系统"));
		}else {
			dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
		}
		//插入客户动态表
		CustomerTrend trend = new CustomerTrend();
		trend.setNum(idGen.getNum());
		trend.setBizId(bizId);
		// With no current login, the corp id falls back to an empty string and the creator and
		// updater fall back to -1.
		trend.setCorpId(LoginUtils.getCurrentUserCorpId()!=null?LoginUtils.getCurrentUserCorpId():"");
		trend.setTrendType(TrendType.alloc.getValue());
		trend.setLeadsId(leadsId);
		trend.setCreateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
		trend.setUpdateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
		trend.setCreateTime(new Date());
		trend.setUpdateTime(new Date());
		trend.setJsonContent(JSONObject.toJSONString(dto));

		trendList.add(trend);
		if(CollectionUtils.isNotEmpty(trendList)) {
			customerSyncService.syncTrends(bizId, trendList);
			customerTrendMapper.insertBatch(trendList);
		}
	}

	/**
	 * Writes one trend for a lead released to a fixed public-pool target whose num is empty.
	 * Unlike release, the user source is checked first, and the department is consulted only when
	 * fromUserId is null. With both null, releaseFrom stays null.
	 */
	@Override
	public void release2PublicLib(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long fromUserId, Long fromDeptId, Long opUserId,String releaseReason) {

		StrIdAndNameDto releaseFrom = null;
		if(fromUserId != null) {
			UserSimpleInfo fromUserInfo = scrmUserService.getById(fromUserId);
			releaseFrom = new StrIdAndNameDto(fromUserInfo.getNum(), fromUserInfo.getName());
		}else if(fromDeptId != null) {
			OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, fromDeptId);
			releaseFrom = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());
		}

		StrIdAndNameDto bindTo = new StrIdAndNameDto("", "公海");

		UserSimpleInfo opUser = null;
		if(opUserId != null) {
			opUser = scrmUserService.getById(opUserId);
		}
		List<CustomerTrend> trendList = Lists.newArrayList();

		TransDto dto = TransDto.builder()
				.op(operatorType.getValue())
				.releaseFrom(releaseFrom)
				.bindTo(bindTo)
				.releaseReason(releaseReason)
				.build();
		if(opUser == null) {
			dto.setOpUser(new StrIdAndNameDto("0", "系统"));
		}else {
			dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
		}
		//插入客户动态表
		CustomerTrend trend = new CustomerTrend();
		trend.setNum(idGen.getNum());
		trend.setBizId(bizId);
		trend.setCorpId(LoginUtils.getCurrentUserCorpId()!=null?LoginUtils.getCurrentUserCorpId():"");
		trend.setTrendType(TrendType.alloc.getValue());
		trend.setLeadsId(leadsId);
		trend.setCreateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
		trend.setUpdateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
		trend.setCreateTime(new Date());
		trend.setUpdateTime(new Date());
		trend.setJsonContent(JSONObject.toJSONString(dto));

		trendList.add(trend);
		if(CollectionUtils.isNotEmpty(trendList)) {
			customerSyncService.syncTrends(bizId, trendList);
			customerTrendMapper.insertBatch(trendList);
		}

	}

	/**
	 * Writes one trend per leads id for a move to a fixed abandon target. The source is
	 * bindingUserId, looked up unconditionally, so it has no system fallback.
	 */
	@Override
	public void release2AbandonLib(Long bizId, Collection<Long> leadsIds, JyxbOperatorType operatorType, Long bindingUserId, Long opUserId, String releaseReason) {
		UserSimpleInfo fromUserInfo = scrmUserService.getById(bindingUserId);
		StrIdAndNameDto releaseFrom = new StrIdAndNameDto(fromUserInfo.getNum(), fromUserInfo.getName());

		StrIdAndNameDto bindTo = new StrIdAndNameDto("", "废弃库");

		UserSimpleInfo opUser = null;
		if(opUserId != null) {
			opUser = scrmUserService.getById(opUserId);
		}
		List<CustomerTrend> trendList = Lists.newArrayList();
		for(Long leadsId : leadsIds) {
			TransDto dto = TransDto.builder()
					.op(operatorType.getValue())
					.releaseFrom(releaseFrom)
					.bindTo(bindTo)
					.releaseReason(releaseReason)
					.build();
			if(opUser == null) {
				dto.setOpUser(new StrIdAndNameDto("0", "系统"));
			}else {
				dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
			}
			//插入客户动态表
			CustomerTrend trend = new CustomerTrend();
			trend.setNum(idGen.getNum());
			trend.setBizId(bizId);
			trend.setCorpId(LoginUtils.getCurrentUserCorpId()!=null?LoginUtils.getCurrentUserCorpId():"");
			trend.setTrendType(TrendType.alloc.getValue());
			trend.setLeadsId(leadsId);
			trend.setCreateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
			trend.setUpdateBy(LoginUtils.getCurrentUserId()!=null?LoginUtils.getCurrentUserId():-1);
			trend.setCreateTime(new Date());
			trend.setUpdateTime(new Date());
			trend.setJsonContent(JSONObject.toJSONString(dto));

			trendList.add(trend);
		}
		if(CollectionUtils.isNotEmpty(trendList)) {
			customerSyncService.syncTrends(bizId, trendList);
			customerTrendMapper.insertBatch(trendList);
		}

	}


	/**
	 * Records one lead bound to a department, with no source pair and taskName set to an empty
	 * string. The record is stored through insertCustomerTrend with sync on. It is therefore
	 * inserted before it is synced, the reverse of the batch paths.
	 */
	@Override
	public void bind2Dept(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long bindDeptId, Long operatorId) {
		OrgSimpleInfo orgSimpleInfo = nodeService.getOrgSimpleInfoByBizIdAndDeptId(bizId, bindDeptId);
		StrIdAndNameDto bindTo = new StrIdAndNameDto(orgSimpleInfo.getNum(), orgSimpleInfo.getName());
		UserSimpleInfo opUser = null;
		if(operatorId != null) {
			opUser = scrmUserService.getById(operatorId);
		}
		TransDto dto = TransDto.builder()
				.op(operatorType.getValue())
				.bindTo(bindTo)
				.taskName("")
				.build();
		if(opUser == null) {
			dto.setOpUser(new StrIdAndNameDto("0", "系统"));
		}else {
			dto.setOpUser(new StrIdAndNameDto(String.valueOf(operatorId), opUser.getName()));
		}
		//插入客户动态表
		CustomerTrend trend = new CustomerTrend();
		trend.setNum(idGen.getNum());
		trend.setBizId(bizId);
		trend.setCorpId(LoginUtils.getCurrentUserCorpId());
		trend.setTrendType(TrendType.alloc.getValue());
		trend.setLeadsId(leadsId);
		trend.setCreateBy(LoginUtils.getCurrentUserId());
		trend.setUpdateBy(LoginUtils.getCurrentUserId());
		trend.setCreateTime(new Date());
		trend.setUpdateTime(new Date());
		trend.setJsonContent(JSONObject.toJSONString(dto));

		insertCustomerTrend(trend, true);
	}
	
	/**
	 * Writes one trend per leads id bound to user toUserId, which is looked up once. releaseReason
	 * is set to an empty string and no source pair is recorded.
	 */
	@Override
	public void bind2User(Long bizId, Collection<Long> leadsIds, JyxbOperatorType operatorType, Long toUserId, Long opUserId) {
		UserSimpleInfo simpleInfo = scrmUserService.getById(toUserId);
		StrIdAndNameDto bindTo = new StrIdAndNameDto(simpleInfo.getNum(), simpleInfo.getName());
		UserSimpleInfo opUser = null;
		if(opUserId != null) {
			opUser = scrmUserService.getById(opUserId);
		}
		List<CustomerTrend> trendList = Lists.newArrayList();
		for(Long leadsId : leadsIds) {
			TransDto dto = TransDto.builder()
    			.op(operatorType.getValue())
    			.bindTo(bindTo)
    			.releaseReason("")
    			.build();
			
			if(opUser == null) {
				dto.setOpUser(new StrIdAndNameDto("0", "系统"));
			}else {
				dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
			}
			//插入客户动态表
			CustomerTrend trend = new CustomerTrend();
			trend.setNum(idGen.getNum());
			trend.setBizId(bizId);
			// Same login fallbacks as the release paths, written with the null test inverted.
			trend.setCorpId(LoginUtils.getCurrentUserCorpId()==null?"":LoginUtils.getCurrentUserCorpId());
			trend.setTrendType(TrendType.alloc.getValue());
			trend.setLeadsId(leadsId);
			trend.setCreateBy(LoginUtils.getCurrentUserId()==null?-1:LoginUtils.getCurrentUserId());
			trend.setUpdateBy(LoginUtils.getCurrentUserId()==null?-1:LoginUtils.getCurrentUserId());
			trend.setCreateTime(new Date());
			trend.setUpdateTime(new Date());
			trend.setJsonContent(JSONObject.toJSONString(dto));
			
			trendList.add(trend);
		}
		// Same sync-then-insert order as release; an empty leadsIds writes nothing.
		if(CollectionUtils.isNotEmpty(trendList)) {
			customerSyncService.syncTrends(bizId, trendList);
			customerTrendMapper.insertBatch(trendList);
		}
	}

	/**
	 * Inserts a single record. When writeFollow is true, it then passes the record to the sync
	 * service under the record's own bizId. With false, the record is only stored.
	 */
	@Override
	public void insertCustomerTrend(CustomerTrend trend, boolean writeFollow) {
		customerTrendMapper.insert(trend);
		if(writeFollow) {
			customerSyncService.syncTrend(trend.getBizId(), trend);
		}
	}

}
