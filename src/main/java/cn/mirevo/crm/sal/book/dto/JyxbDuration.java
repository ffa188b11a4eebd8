/*
 * One time span as a start/end pair, read from the JSON keys gmt_start and gmt_end.
 */
package cn.mirevo.crm.sal.book.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class JyxbDuration {

    @JsonProperty("gmt_start")
    private Long gmtStart;

    @JsonProperty("gmt_end")
    private Long gmtEnd;
}
