package cn.mirevo.crm.dal.dto.teacher;

import lombok.Data;

/**
 * 试听课排名
 **/
@Data
public class FreeLessonRecordStatisticDto {

    /**
     * 老师id
     */
    private Long teacherId;


    /**
     * 总试听课次数
     */
    private Integer totalFreeLessonCount;

    /**
     * 总试听课学生人数
     */
    private Integer totalStudentCount;

    /**
     * 当周总试听课次数
     */
    private Integer weekFreeLessonCount;

}
