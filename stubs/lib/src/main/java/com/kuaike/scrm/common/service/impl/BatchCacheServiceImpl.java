/** Stand-in for the maker's SCRM batch cache service (com.kuaike.scrm): keeps each batch in scrm.batch_cache of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.BatchCacheService;
import com.kuaike.scrm.common.service.dto.resp.BatchCacheDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@Service
public class BatchCacheServiceImpl implements BatchCacheService {

    private final JdbcTemplate jdbcTemplate;

    public BatchCacheServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BatchCacheDto getBatchIdByData(List<String> customerNums) {
        String batchId = UUID.randomUUID().toString().replace("-", "");
        if (customerNums != null) {
            List<Object[]> rows = customerNums.stream().filter(StringUtils::isNotBlank).distinct()
                    .map(num -> new Object[]{batchId, num}).collect(Collectors.toList());
            jdbcTemplate.batchUpdate("INSERT INTO scrm.batch_cache (batch_id, customer_num, create_time) VALUES (?, ?, NOW())", rows);
        }
        BatchCacheDto dto = new BatchCacheDto();
        dto.setBatchId(batchId);
        return dto;
    }
}
