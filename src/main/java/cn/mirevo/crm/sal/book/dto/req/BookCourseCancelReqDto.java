package cn.mirevo.crm.sal.book.dto.req;

import lombok.Data;

/**
 * 取消约课请求
 */
@Data
public class BookCourseCancelReqDto {

    /**
     * 约课记录id
     */
    private Long id;
}
