package cn.mirevo.crm.teacher.dto.resp;

import lombok.Data;

/**
 * 老师各违规类型的被标记次数
 */
@Data
public class IllegalRemarkResp {

    /**
     * 违规类型
     */
    private Integer type;

    /**
     * 违规类型描述
     */
    private String desc;

    /**
     * 次数
     */
    private Integer count;
}
