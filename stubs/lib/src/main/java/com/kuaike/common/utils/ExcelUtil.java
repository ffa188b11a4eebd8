/** Stand-in for the maker's Excel utility (com.kuaike.common) on Apache POI, written from how this code uses it. */
package com.kuaike.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 读取工具
 */
public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * 取第 index 个工作表（从 0 开始），不存在时返回 null
     */
    public static Sheet getSheet(Workbook workbook, int index) {
        if (workbook == null || index < 0 || index >= workbook.getNumberOfSheets()) {
            return null;
        }
        return workbook.getSheetAt(index);
    }

    /**
     * 读取一行的单元格值（从第 0 列起）。
     *
     * @param rowIndex   行号，从 0 开始
     * @param columnSize 读取的列数，为 null 时读到该行最后一个单元格
     * @return 单元格值：文本（去首尾空白）、整数为 Long、小数为 Double、日期为 Date、布尔为 Boolean，空单元格为 null；
     * 行不存在时返回空列表
     */
    public static List<Object> getRowDatas(Sheet sheet, int rowIndex, Integer columnSize) {
        if (sheet == null) {
            return Collections.emptyList();
        }
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return Collections.emptyList();
        }
        int size = columnSize != null ? columnSize : Math.max(row.getLastCellNum(), 0);
        List<Object> data = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            data.add(getCellValue(row.getCell(i)));
        }
        return data;
    }

    private static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue() == null ? null : cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                double d = cell.getNumericCellValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < Long.MAX_VALUE) {
                    return (long) d;
                }
                return d;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }
}
