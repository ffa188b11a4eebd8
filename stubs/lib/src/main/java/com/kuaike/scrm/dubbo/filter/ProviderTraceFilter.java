/** Stand-in for the maker's Dubbo provider filter (com.kuaike.scrm): takes the caller's session from the invocation attachments. */
package com.kuaike.scrm.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务提供端过滤器：调用方把当前用户（{@link CurrentUserInfo} 的 JSON）放在附件 {@link #SESSION_ATTACHMENT_KEY} 中，
 * 提供端在调用前放入 {@link LoginUtils}。
 */
public class ProviderTraceFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ProviderTraceFilter.class);

    /** 附件名：当前用户（CurrentUserInfo 的 JSON） */
    public static final String SESSION_ATTACHMENT_KEY = "scrm_current_user";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            initSession(invocation);
            return invoker.invoke(invocation);
        } finally {
            LoginUtils.clear();
        }
    }

    /**
     * 用调用附件中的会话重置当前线程的 {@link LoginUtils}；没有附件或无法解析时当前线程无用户
     */
    protected void initSession(Invocation invocation) {
        LoginUtils.clear();
        String json = invocation == null ? null : invocation.getAttachment(SESSION_ATTACHMENT_KEY);
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            CurrentUserInfo user = JacksonUtil.str2Obj(json, CurrentUserInfo.class);
            LoginUtils.setCurrentUser(user);
        } catch (Exception e) {
            log.warn("无法解析调用方会话: {}", json, e);
        }
    }
}
