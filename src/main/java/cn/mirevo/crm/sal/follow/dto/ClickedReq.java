/*
 * Serializable request holding an id, a leads id and a calendar type.
 */
package cn.mirevo.crm.sal.follow.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ClickedReq implements Serializable {

    private Long id;

    private Long leadsId;

    private Integer calendarType;

}
