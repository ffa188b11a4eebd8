package cn.mirevo.crm.sal.conf.service.dto.alloc;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 系统分配日志查询请求
 */
@Data
public class SystemAllocLogReq implements Serializable {

    /**
     * 手机号或姓名（模糊查询）
     */
    private String query;

    /**
     * 分配到的成员编号
     */
    private String userId;

    /**
     * 分配到的部门编号
     */
    private String nodeId;

    /**
     * 分配规则id
     */
    private String ruleId;

    /**
     * 分配日志编号
     */
    private String num;

    /**
     * 分配时间-开始
     */
    private Date startTime;

    /**
     * 分配时间-结束
     */
    private Date endTime;

    /**
     * 分页
     */
    private PageDto pageDto;
}
