/*
 * Response holding one class record: grade, subject, price, teacher contact and class times. It
 * also carries pay and charge fields and a group of sub-class fields.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

@Data
public class ClassRecordResp {
    private Long id;

    private Integer type;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目
     */
    private String subject;

    /**
     * 单价
     */
    private Long price;

    /**
     * 老师昵称
     */
    private String teacherNickname;

    /**
     * 老师手机号
     */
    private String teacherMobile;

    /**
     * 上课时间
     */
    private Long classStartTime;

    /**
     * 下课时间
     */
    private Long classEndTime;

    private Long studentPay;

    private Long studentDealCharge;

    private Long teacherGet;

    private Long teacherDealCharge;

    private Long orgFee;


    /**
     * These sub-class fields have no comments, so read their meaning from the code that fills
     * them.
     */
    private String subClassName;
    private Long subClassStartTime;
    private Long subClassEndTime;
    private Integer inClass;
    private Integer classDuration;
    private String audioPlaybackAddress;
    private String className;
    private Long subPrice;
    private Integer subTotal;
    private Integer subIndex;
}
