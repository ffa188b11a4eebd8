/*
 * Holds one row of the v3_online_course table as a MyBatis-Plus entity. Lombok generates its
 * accessors, equals, hashCode, toString, a builder and both constructors. Code that reads or
 * writes this table passes rows around as instances of this class.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "v3_online_course")
public class V3OnlineCourse {
    /**
     * The database assigns the key by auto-increment. Leave it null when inserting; after an
     * insert MyBatis-Plus writes the generated key back into this field.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    @Column(name = "scholar_id")
    private Long scholarId;
    @Column(name = "parent_id")
    private Long parentId;
    @Column(name = "grade_id")
    private Long gradeId;
    @Column(name = "subject_id")
    private Long subjectId;
    /**
     * Time values are stored as plain Long numbers, not date types, so any conversion to a date is
     * the caller's job.
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;
    @Column(name = "gmt_begin")
    private Long gmtBegin;
    @Column(name = "gmt_end")
    private Long gmtEnd;
    @Column(name = "gmt_last_tea_check")
    private Long gmtLastTeaCheck;
    @Column(name = "gmt_last_stu_check")
    private Long gmtLastStuCheck;
    private Double price;
    /**
     * Boxed types let any field stay null. By default MyBatis-Plus leaves null fields out of the
     * insert and update statements it builds.
     */
    private Integer status;
    @Column(name = "end_by")
    private Integer endBy;
    @Column(name = "scholar_get")
    private Double scholarGet;
    @Column(name = "parent_pay")
    private Double parentPay;
    @Column(name = "deal_charge")
    private Double dealCharge;
    @Column(name = "parent_deal_charge")
    private Double parentDealCharge;
    @Column(name = "royalty_amount")
    private Double royaltyAmount;
    @Column(name = "trade_no")
    private String tradeNo;
    @Column(name = "stu_pic_ids")
    private String stuPicIds;
    @Column(name = "tea_pic_ids")
    private String teaPicIds;
    @Column(name = "note_pic_ids")
    private String notePicIds;
    @Column(name = "launch_from")
    private String launchFrom;
    @Column(name = "audio_urls")
    private String audioUrls;
    @Column(name = "note_status")
    private Integer noteStatus;
    @Column(name = "stu_audio_name")
    private String stuAudioName;
    @Column(name = "tea_audio_name")
    private String teaAudioName;
    @Column(name = "stu_audio_url")
    private String stuAudioUrl;
    @Column(name = "tea_audio_url")
    private String teaAudioUrl;
    @Column(name = "white_board_url")
    private String whiteBoardUrl;
    @Column(name = "im_id")
    private Long imId;
    @Column(name = "channel_id")
    private String channelId;
    @Column(name = "data_channel_id")
    private String dataChannelId;
    @Column(name = "note_flag")
    private Integer noteFlag;
    @Column(name = "order_id")
    private Long orderId;
    @Column(name = "ppt_type")
    private Integer pptType;
    @Column(name = "course_phase_type")
    private Integer coursePhaseType;
    @Column(name = "end_status")
    private Integer endStatus;
    @Column(name = "is_deleted_by_tea")
    private Integer isDeletedByTea;
    @Column(name = "coupon_type")
    private Integer couponType;
    @Column(name = "gift_total_income")
    private Long giftTotalIncome;
    private Integer num;
    private String ext;
}
