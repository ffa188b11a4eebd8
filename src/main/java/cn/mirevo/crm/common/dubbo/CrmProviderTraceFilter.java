/*
 * Wraps every incoming Dubbo call on the provider side. It first runs the inherited session setup
 * for the invocation and stores the caller's biz id in BizTableContext when one is known. It then
 * invokes the service and clears that context afterwards, whatever the outcome.
 */
package cn.mirevo.crm.common.dubbo;

import cn.mirevo.crm.dal.util.BizTableContext;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.kuaike.scrm.dubbo.filter.ProviderTraceFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务提供端追踪拦截器
 */
@Activate(group = "provider")
public class CrmProviderTraceFilter extends ProviderTraceFilter {

    private static final Logger log = LoggerFactory.getLogger(CrmProviderTraceFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            initSession(invocation);
            Long bizId = LoginUtils.getCurrentUserBizId();
            // Without a biz id nothing is stored, but the call still proceeds.
            if (bizId != null) {
                BizTableContext.putBizId(bizId);
            }
            return invoker.invoke(invocation);
        } catch (RpcException e) {
            // Only RpcException is logged here; other runtime exceptions pass through unlogged,
            // though the finally block still runs.
            log.error("invoke error", e);
            throw e;
        } finally {
            // Placed in finally so the biz id set for this call cannot outlive it, even when the
            // call throws.
            BizTableContext.clear();
        }
    }
}
