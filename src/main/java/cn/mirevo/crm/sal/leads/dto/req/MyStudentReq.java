package cn.mirevo.crm.sal.leads.dto.req;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class MyStudentReq extends TempListReqDto {

    /**
     * 客户类型: 
     * 10-未转化
     * 20-学员
     */
    private List<Integer> customerTypes;

    /**
     * 阶段id列表
     */
    private List<Long> stageIds;

    /**
     * 跟进次数-开始
     */
    private Integer followCountFrom;
    /**
     * 跟进次数-结束
     */
    private Integer followCountTo;
    /**
     * 创建时间 - 开始
     */
    private Date createTimeBegin;

    /**
     * 创建时间 - 结束
     */
    private Date createTimeEnd;

    /**
     * 年级，0-未填写
     * 学部同此字段
     */
    private List<Integer> grades;
    /**
     * 科目，0-未填写
     */
    private List<Integer> subjects;
    /**
     * 拨号次数-开始
     */
    private Integer callCountFrom;
    /**
     * 拨号次数-结束
     */
    private Integer callCountTo;
    /**
     * 剩余天数-开始
     */
    private Integer remainDaysFrom;
    /**
     * 剩余天数-结束
     */
    private Integer remainDaysTo;
    /**
     * 是否关联了企微
     * 0-未关联
     * 1-已关联
     */
    private Integer isAssociateWework;
    /**
     * 是否关联了小程序
     * 0-未关联
     * 1-已关联
     */
    private Integer isAssociateMini;
    /**
     * 是否关联了公众号
     * 0-未关联
     * 1-已关联
     */
    private Integer isAssociateOfficial;
    /**
     * 最近一次跟进时间-开始
     */
    private Date latestFollowTimeBegin;
    /**
     * 最近一次跟进时间-结束
     */
    private Date latestFollowTimeEnd;

    /**
     * 最近一次排课时间 - 开始
     */
    private Date latestLessonTimeBegin;
    /**
     * 最近一次排课时间 - 结束
     */
    private Date latestLessonTimeEnd;
    /**
     * 最近一次成交时间 - 开始
     */
    private Date latestChargeTimeBegin;
    /**
     * 最近一次成交时间 - 结束
     */
    private Date latestChargeTimeEnd;
    /**
     * 最近一次拨号时间 - 开始
     */
    private Date latestCallTimeBegin;
    
    /** 最近一次拨号时间 - 结束 */
    private Date latestCallTimeEnd;
    
    /** 拨打接通次数 - 开始 */
    private Integer callSuccessCountFrom;
    
    /** 拨打接通次数 - 结束 */
    private Integer callSuccessCountTo;
    
    /**
     * No checks run here. Null lists and unset boxed fields pass through, and so does a From above
     * its To or a Begin after its End.
     */
    public void validate() {

    }
}
