package cn.mirevo.crm.sal.imports.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导入失败的行及原因
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportError {

    /** 行号（从0开始） */
    private int index;

    /** 失败原因 */
    private String message;
}
