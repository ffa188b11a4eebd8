/** Stand-in for the maker's API result wrapper (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.utils;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 接口返回：code 为 0 表示成功
 */
@Data
public class ApiResult {

    private int code;

    private Object data;

    private PageDto pageDto;
}
