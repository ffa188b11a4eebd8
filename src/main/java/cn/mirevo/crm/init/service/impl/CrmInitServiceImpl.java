/*
 * Checks a caller's token and business id, then runs schema setup followed by default-value
 * seeding for that business. Each runs only when its own isInitialized returns false. The business
 * id sits in BizTableContext for the whole run and is cleared afterwards.
 */
package cn.mirevo.crm.init.service.impl;

import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.init.service.CrmInitService;
import cn.mirevo.crm.init.service.DefValService;
import cn.mirevo.crm.init.service.SchemaService;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CrmInitServiceImpl implements CrmInitService {

    private static final Logger log = LoggerFactory.getLogger(CrmInitServiceImpl.class);

    @Value("${permission.token:}")
    private String token;

    @Autowired
    private SchemaService schemaService;

    @Autowired
    private DefValService defValService;


    private void initialize(Long bizId) {
        log.info("initialize bizId={}", bizId);
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        BizTableContext.putBizId(bizId);
        try {
            // Schema runs before defaults; if it throws, the exception propagates and default
            // seeding is skipped for this call.
            if (!schemaService.isInitialized(bizId)) {
                schemaService.initialize(bizId);
            }
            if (!defValService.isInitialized(bizId)) {
                defValService.initialize(bizId);
            }
        } finally {
            // Cleared in finally so the context does not outlive this call, even when a step
            // throws.
            BizTableContext.clear();
        }
    }

    @Override
    public void initialize(Long bizId, String token) {
        log.info("initialize crm, bizId={}", bizId);
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        // The token must equal the configured permission.token exactly; a mismatch is logged and
        // rejected before any context is set.
        if (!Objects.equals(token, this.token)) {
            log.warn("invalid token:{}", token);
            throw new IllegalArgumentException("Invalid token");
        }
        initialize(bizId);
    }
}
