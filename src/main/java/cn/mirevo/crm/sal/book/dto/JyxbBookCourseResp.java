package cn.mirevo.crm.sal.book.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 家有学霸约课接口的响应
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class JyxbBookCourseResp {

    /**
     * 返回码，0 表示成功
     */
    private Integer code;

    /**
     * 返回信息
     */
    private String msg;
}
