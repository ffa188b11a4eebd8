package cn.mirevo.crm.sal.imports.dto;

import java.util.List;

import lombok.Data;

/**
 * Excel中的一行数据
 */
@Data
public class ImportRow {

    /** 行号（从0开始） */
    private int index;

    /** 各列的值 */
    private List<Object> data;
}
