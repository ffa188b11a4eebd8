/*
 * A sales line as returned to callers: its numeric id, its string number code and its display
 * name.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 销售线
 */
@Data
public class CrmProductLineResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 销售线id
     */
    private Long id;

    /**
     * 销售线编号
     */
    private String num;

    /**
     * 名称
     */
    private String name;
}
