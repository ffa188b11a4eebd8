/*
 * Teacher found by mobile: id, nickname, mobile and the preferred subject ids, held as a Set so
 * duplicates collapse.
 */
package cn.mirevo.crm.teacher.dto.resp;

import java.util.Set;

import lombok.Data;

@Data
public class QueryMobileResp {

    /**
     * 老师id
     */
    private String id;

    /**
     * 老师昵称
     */
    private String name;

    /**
     * 老师手机号
     */
    private String mobile;

    /**
     * 偏好科目id
     */
    private Set<Long> subjectIds;
}
