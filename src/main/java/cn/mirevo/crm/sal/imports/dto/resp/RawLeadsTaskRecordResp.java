/*
 * Response model for one lead-import upload record: the source file name, the upload time, the row
 * totals and where to fetch the error file. Lombok @Data supplies its accessors.
 */
package cn.mirevo.crm.sal.imports.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
@ApiModel("线索导入记录")
public class RawLeadsTaskRecordResp {
    private String id;
    @ApiModelProperty("上传的原始文件名")
    private String uploadFileName;
    @ApiModelProperty("上传时间")
    private Date uploadTime;
    @ApiModelProperty("Excel导入总数")
    private Integer totalCount;
    @ApiModelProperty("Excel导入成功数")
    private Integer successCount;
    @ApiModelProperty("Excel导入失败数")
    private Integer failedCount;
    @ApiModelProperty("错误文件下载地址")
    private String errorFileUrl;
    /**
     * Held as a String rather than a number.
     */
    @ApiModelProperty("错误文件的大小")
    private String errorFileSize;
}
