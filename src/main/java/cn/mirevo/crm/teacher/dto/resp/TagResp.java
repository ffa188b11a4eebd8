/*
 * A teacher tag, given as a string id and a display name.
 */
package cn.mirevo.crm.teacher.dto.resp;

import lombok.Data;

@Data
public class TagResp {

    /**
     * 标签id
     */
    private String id;

    /**
     * 标签名称
     */
    private String name;
}
