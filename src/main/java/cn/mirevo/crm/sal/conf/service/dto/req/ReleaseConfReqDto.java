/*
 * Request DTO that holds a set of release and recycling settings as Integer values, mostly day
 * counts and on/off flags. Lombok generates the accessors, and setDefaultValueIfNull turns null or
 * negative values into defaults. Field initializers give a new instance the same defaults, but a
 * setter can still store null, so callers should normalize before reading the fields.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ReleaseConfReqDto {

    @ApiModelProperty("回收后原绑定人再绑定的限制天数")
    private Integer bindingAfterReleaseLimit = 0;

    @ApiModelProperty("回收后原绑定人再绑定的限制天数 是否开启0=false；1=true")
    private Integer openBindingAfterReleaseLimit = 0;

    @ApiModelProperty("是否允许上一次释放的人绑定0=false；1=true")
    private Integer bindingAfterAbandon = 1;

    @ApiModelProperty("部门公海多少天无人绑定后回收")
    private Integer deptRelease = 0;

    @ApiModelProperty("部门公海多少天无人绑定后回收设置是否开启0=false；1=true")
    private Integer openDeptRelease = 0;

    /**
     * The fields below have no API descriptions; each starts at 0 and is reset to 0 when null or
     * negative.
     */
    private Integer tmpLibMaxCapacity = 0;
    private Integer privateLibMaxCapacity = 0;
    private Integer waitingFollowDay = 0;
    private Integer enableWaitingFollowDay = 0;
    private Integer potentialCustomerDay = 0;
    private Integer enablePotentialCustomerDay = 0;
    private Integer bookCourseCustomerDay = 0;
    private Integer enableBookCourseCustomerDay = 0;
    private Integer attendCourseDay = 0;
    private Integer enableAttendCourseDay = 0;
    private Integer chargeCustomerDay = 0;
    private Integer enableChargeCustomerDay = 0;
    private Integer consumeAmountLimit = 0;
    private Integer refundAmountDay = 0;
    private Integer enableRefundAmountDay = 0;

    /**
     * Checks each field on its own and changes the object in place, so calling it twice gives the
     * same result. Only null or negative values are replaced; any value of zero or more is kept,
     * even above 1 for a flag, e.g. openDeptRelease 5 stays 5 and -3 becomes 0.
     */
    public void setDefaultValueIfNull() {
        if (bindingAfterReleaseLimit == null || bindingAfterReleaseLimit < 0) {
            bindingAfterReleaseLimit = 0;
        }
        if (openBindingAfterReleaseLimit == null || openBindingAfterReleaseLimit < 0) {
            openBindingAfterReleaseLimit = 0;
        }
        // Null or -1 becomes 1 here, while an explicit 0 is kept.
        if (bindingAfterAbandon == null || bindingAfterAbandon < 0) {
            bindingAfterAbandon = 1;
        }
        if (deptRelease == null || deptRelease < 0) {
            deptRelease = 0;
        }
        if (openDeptRelease == null || openDeptRelease < 0) {
            openDeptRelease = 0;
        }
        if (tmpLibMaxCapacity == null || tmpLibMaxCapacity < 0) {
            tmpLibMaxCapacity = 0;
        }
        if (privateLibMaxCapacity == null || privateLibMaxCapacity < 0) {
            privateLibMaxCapacity = 0;
        }
        if (waitingFollowDay == null || waitingFollowDay < 0) {
            waitingFollowDay = 0;
        }
        if (enableWaitingFollowDay == null || enableWaitingFollowDay < 0) {
            enableWaitingFollowDay = 0;
        }
        if (potentialCustomerDay == null || potentialCustomerDay < 0) {
            potentialCustomerDay = 0;
        }
        if (enablePotentialCustomerDay == null || enablePotentialCustomerDay < 0) {
            enablePotentialCustomerDay = 0;
        }
        if (bookCourseCustomerDay == null || bookCourseCustomerDay < 0) {
            bookCourseCustomerDay = 0;
        }
        if (enableBookCourseCustomerDay == null || enableBookCourseCustomerDay < 0) {
            enableBookCourseCustomerDay = 0;
        }
        if (attendCourseDay == null || attendCourseDay < 0) {
            attendCourseDay = 0;
        }
        if (enableAttendCourseDay == null || enableAttendCourseDay < 0) {
            enableAttendCourseDay = 0;
        }
        if (chargeCustomerDay == null || chargeCustomerDay < 0) {
            chargeCustomerDay = 0;
        }
        if (enableChargeCustomerDay == null || enableChargeCustomerDay < 0) {
            enableChargeCustomerDay = 0;
        }
        // Zero is a valid value that this check keeps, so only null or negative values are reset.
        if (consumeAmountLimit == null || consumeAmountLimit < 0) {
            consumeAmountLimit = 0;
        }
        if (refundAmountDay == null || refundAmountDay < 0) {
            refundAmountDay = 0;
        }
        if (enableRefundAmountDay == null || enableRefundAmountDay < 0) {
            enableRefundAmountDay = 0;
        }

    }
}
