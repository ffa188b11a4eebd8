/*
 * Progress snapshot of a bulk lead-import task, with its state and row counts and a link to the
 * error file.
 */
package cn.mirevo.crm.sal.imports.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("批量导入线索的进度")
public class RawLeadsTaskProgressResp {

    /**
     * These fields are primitive ints, so unset counts read as zero, not null.
     */
    @ApiModelProperty("任务状态")
    private int state;

    @ApiModelProperty("当前数量")
    private int current;

    @ApiModelProperty("总行数")
    private int totalCount;

    @ApiModelProperty("成功行数")
    private int successCount;

    @ApiModelProperty("失败行数")
    private int failedCount;

    /**
     * Null until set, unlike the int fields above it.
     */
    @ApiModelProperty("错误文件下载地址")
    private String errorUrl;
}
