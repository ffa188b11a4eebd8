package cn.mirevo.crm.sal.book.dto.req;

import lombok.Data;

/**
 * 约课备注请求
 */
@Data
public class BookCourseRemarkReqDto {

    /**
     * 约课记录id
     */
    private Long id;

    /**
     * 缺课标记
     */
    private Integer absentFlag;

    /**
     * 缺课原因id
     */
    private Integer reasonId;

    /**
     * 备注
     */
    private String remark;
}
