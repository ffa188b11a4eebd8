/*
 * Exposes read-only audit metadata: business number, id, creating and updating user ids, and
 * timestamps.
 */
package cn.mirevo.crm.dal.leads.entity;

import java.util.Date;

public interface Audit {
    String getNum();

    Long getCreateBy();

    Long getId();

    Long getUpdateBy();

    Date getCreateTime();

    Date getUpdateTime();
}
