/** Stand-in for the maker's SCRM remind service (com.kuaike.scrm): 给企微成员发提醒消息, 记入 stubs/sql 的 scrm 库. */
package com.kuaike.scrm.common.service;

public interface ScrmRemindService {

    void sendMsg(String corpId, String weworkUserId, String msg);
}
