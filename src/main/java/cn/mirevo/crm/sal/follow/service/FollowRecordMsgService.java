/*
 * Handles follow-record messages: receiving one, writing one to a named data source, and looking
 * up, per lead number for a corporation and user, a Long value or a message list.
 */
package cn.mirevo.crm.sal.follow.service;

import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;

import java.util.List;
import java.util.Map;

public interface FollowRecordMsgService {

    void onReceive(FollowRecordMsg msg);

    Map<String, Long> searchFollowRecord(List<String> leadsNums, Long corpId, Long userId);

    void writeMsg(FollowRecordMsg msg,String datasourceId);

    Map<String, List<FollowRecordMsg>> searchFollowRecordMap(List<String> leadsNums, Long corpId, Long userId);
}
