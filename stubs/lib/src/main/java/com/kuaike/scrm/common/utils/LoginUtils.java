/** Stand-in for the maker's SCRM login session holder (com.kuaike.scrm): a thread-local session (user + HttpSession). */
package com.kuaike.scrm.common.utils;

import javax.servlet.http.HttpSession;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

/**
 * 当前线程的登录会话：当前用户和 HttpSession。
 * 由 web 层过滤器、Dubbo 提供端过滤器或后台任务设置，用完调用 {@link #clear()}。
 */
public final class LoginUtils {

    private static final ThreadLocal<CurrentUserInfo> CURRENT_USER = new ThreadLocal<>();

    private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<>();

    private LoginUtils() {
    }

    public static void setCurrentUser(CurrentUserInfo user) {
        if (user == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(user);
        }
    }

    /**
     * 当前用户，未登录时为 null
     */
    public static CurrentUserInfo getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static Long getCurrentUserId() {
        CurrentUserInfo user = CURRENT_USER.get();
        return user == null ? null : user.getId();
    }

    public static Long getCurrentUserBizId() {
        CurrentUserInfo user = CURRENT_USER.get();
        return user == null ? null : user.getBizId();
    }

    public static String getCurrentUserCorpId() {
        CurrentUserInfo user = CURRENT_USER.get();
        return user == null ? null : user.getCorpId();
    }

    public static void setSession(HttpSession session) {
        if (session == null) {
            SESSION.remove();
        } else {
            SESSION.set(session);
        }
    }

    public static HttpSession getSession() {
        return SESSION.get();
    }

    /**
     * 清除当前线程的用户和 HttpSession
     */
    public static void clear() {
        CURRENT_USER.remove();
        SESSION.remove();
    }
}
