/*
 * Describes one booked course for a response: the course type as text, grade, subject, price held
 * as a string, and the booked time slots.
 */
package cn.mirevo.crm.common.service.dto.resp;

import cn.mirevo.crm.common.service.dto.req.BookCourseDateDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class BookCouseInfoDto implements Serializable {
    private static final long serialVersionUID = -1450946115337274027L;
    private String courseTypeDesc;
    private String grade;
    private String subject;
    /**
     * Time slots reuse the BookCourseDateDto type from the req package.
     */
    private List<BookCourseDateDto> bookCourseTimes;
    private String coursePrice;
}
