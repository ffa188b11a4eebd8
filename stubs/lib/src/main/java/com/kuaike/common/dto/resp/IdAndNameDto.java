/** Stand-in for the maker's common id/name pair (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * id + 名称
 */
@Data
public class IdAndNameDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;
}
