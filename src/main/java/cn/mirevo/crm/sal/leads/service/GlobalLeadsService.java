/*
 * Declares four paged queries for a business: public library leads, global search results, leads
 * binding info and department public leads. Each returns a PageHelper Page of its own result type.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.GlobalSearchWildResultDto;
import cn.mirevo.crm.dal.dto.LeadsBindingQueryDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsLibBindingDto;
import cn.mirevo.crm.dal.dto.LeadsPublicQueryDto;
import cn.mirevo.crm.dal.dto.PublicLeadsDto;
import cn.mirevo.crm.sal.leads.dto.req.GlobalSearchEsDto;

import com.github.pagehelper.Page;

public interface GlobalLeadsService {

    Page<PublicLeadsDto> queryPublicLib(Long bizId, LeadsPublicQueryDto queryDto);

    /**
     * Takes the ES search request DTO, while the other three queries take data-layer query DTOs.
     */
    Page<GlobalSearchWildResultDto> queryGlobalSearch(Long bizId, GlobalSearchEsDto queryDto);

    Page<LeadsLibBindingDto> queryLeadsBindingInfoList(Long bizId, LeadsBindingQueryDto queryDto);

    Page<DeptLeadsDto> queryDeptPublicList(Long bizId, LeadsDeptQueryDto queryDto);
}
