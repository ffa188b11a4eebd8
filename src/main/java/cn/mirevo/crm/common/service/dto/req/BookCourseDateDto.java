/*
 * Start and end of one booked class period, with Lombok accessors.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 预约上课时间段
 */
@Data
public class BookCourseDateDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;
}
