/** Stand-in for the maker's SCRM phone cache service (com.kuaike.scrm): keeps each batch in scrm.phone_cache of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@Service
public class CachePhoneServiceImpl implements CachePhoneService {

    private final JdbcTemplate jdbcTemplate;

    public CachePhoneServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers) {
        String batchId = UUID.randomUUID().toString().replace("-", "");
        if (customers != null) {
            List<Object[]> rows = customers.stream().filter(c -> c != null && StringUtils.isNotBlank(c.getPhone()))
                    .map(c -> new Object[]{batchId, c.getPhone(), c.getName()}).collect(Collectors.toList());
            jdbcTemplate.batchUpdate("INSERT INTO scrm.phone_cache (batch_id, phone, name, create_time) VALUES (?, ?, ?, NOW())", rows);
        }
        BatchPhoneDto dto = new BatchPhoneDto();
        dto.setBatchId(batchId);
        return dto;
    }
}
