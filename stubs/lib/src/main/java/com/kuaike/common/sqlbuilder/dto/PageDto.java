/** Stand-in for the maker's paging parameter (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.sqlbuilder.dto;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * 分页参数：请求方给页码和每页条数，查询后回填总数和本页条数
 */
@Data
public class PageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页码，从 1 开始 */
    private Integer pageNum = 1;

    /** 每页条数 */
    private Integer pageSize = 20;

    /** 总条数 */
    private Integer count;

    /** 本页条数 */
    private Integer curPageCount;

    /**
     * 本页第一条的偏移量：(pageNum - 1) * pageSize
     */
    @JsonIgnore
    public Integer getOffset() {
        int num = pageNum == null || pageNum < 1 ? 1 : pageNum;
        int size = pageSize == null || pageSize < 0 ? 0 : pageSize;
        return (num - 1) * size;
    }
}
