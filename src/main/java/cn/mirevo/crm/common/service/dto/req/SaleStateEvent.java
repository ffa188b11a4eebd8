/*
 * Serializable carrier for a sale-state event with four fields: its upstream source, biId, corpId
 * and the user IDs that need a recount, each set and read through plain accessors with no checks.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;
import java.util.Set;

public class SaleStateEvent implements Serializable {
    private String eventUpStream;

    private Long biId;

    private String corpId;

    /**
     * The setter and getter pass this Set by reference, so changes a caller makes after setting it
     * show up in the event.
     */
    private Set<Long> needReCountUserId;

    public void setEventUpStream(String eventUpStream) {
        this.eventUpStream = eventUpStream;
    }

    public void setBiId(Long biId) {
        this.biId = biId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public void setNeedReCountUserId(Set<Long> needReCountUserId) {
        this.needReCountUserId = needReCountUserId;
    }

    public String getEventUpStream() {
        return eventUpStream;
    }

    public Long getBiId() {
        return biId;
    }

    public String getCorpId() {
        return corpId;
    }

    public Set<Long> getNeedReCountUserId() {
        return needReCountUserId;
    }
}
