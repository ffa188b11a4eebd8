/*
 * Lombok data holder pairing a string course id with a teacher id.
 */
package cn.mirevo.crm.sal.book.service.impl;

import lombok.Data;

@Data
public class BookCourseOpDto {
  private String courseId;
  private Long teacherId;

}
