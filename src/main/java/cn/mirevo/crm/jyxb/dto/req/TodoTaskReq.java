/*
 * Request for to-do tasks filtered by team ids and user ids; validate() only trims null entries
 * and never rejects the request.
 */
package cn.mirevo.crm.jyxb.dto.req;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TodoTaskReq {
    List<String> nodeIds;
    List<String> userIds;


    public void validate() {
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            // Only the first null is removed from each list, and a null or empty list is left as
            // it is.
            nodeIds.remove(null);
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            userIds.remove(null);
        }
    }
}
