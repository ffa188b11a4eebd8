/** Stand-in for the maker's SCRM notice service (com.kuaike.scrm): 站内通知, 记入 stubs/sql 的 scrm 库. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;

public interface NoticeService {

    /** 新增一条通知 */
    void addNotice(AddNoticeReq req);
}
