/*
 * Maps one row of t_customer_distribute, a customer lead held in the pool until an employee claims
 * it or it is handed out. Each lead carries contact and study details, its source channel and
 * promoter, its group and area, and times for entry, claim, distribution and last change. The
 * status field separates unclaimed leads (1) from claimed ones (2). Lombok supplies accessors, a
 * builder and both constructors for MyBatis-Plus mapping.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

/**
 * 公海池 分配池
 */
@Data
@Builder
@TableName("t_customer_distribute")
@NoArgsConstructor
@AllArgsConstructor
public class TCustomerDistribute {
    /**
     * The database fills this auto-increment key on insert; the lead's unique identifier is the
     * separate reqId field, not this id.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 线索唯一ID
     */
    @Column(name = "req_id")
    private String reqId;
    /**
     * 客户姓名
     */
    private String name;
    /**
     * 客户手机
     */
    private String mobile;
    /**
     * 年级
     */
    private String grade;
    /**
     * 科目
     */
    private String subject;
    /**
     * 关键词
     */
    private String keyword;
    /**
     * 渠道
     */
    private String channel;
    /**
     * 进入时间
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;
    /**
     * 领取时间
     */
    @Column(name = "gmt_pull")
    private Long gmtPull;
    /**
     * 状态,1 未认领 2 已认领
     */
    private Integer status;
    /**
     * 待分配员工
     */
    @Column(name = "course_consultant")
    private String courseConsultant;
    /**
     * 分配时间
     */
    @Column(name = "gmt_distribute")
    private Long gmtDistribute;
    /**
     * 渠道id
     */
    @Column(name = "channel_id")
    private Integer channelId;
    /**
     * 分组id
     */
    @Column(name = "group_id")
    private Integer groupId;
    /**
     * 分组名称
     **/
    @Column(name = "group_name")
    private String groupName;
    /**
     * 更新时间
     **/
    @Column(name = "gmt_modify")
    private Long gmtModify;
    /**
     * 推广人uid
     **/
    @Column(name = "promotion_uid")
    private Long promotionUid;
    /**
     * 渠道类型 参考 ChannelTypeEnum
     **/
    @Column(name = "promotion_type")
    private Integer promotionType;
    /**
     * 关联的区域ID
     */
    @Column(name = "area_code")
    private Integer areaCode;
}
