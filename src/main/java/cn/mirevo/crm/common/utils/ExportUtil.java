/*
 * Builds the two cell styles used for Excel exports and streams a finished workbook to an HTTP
 * response as a downloadable .xlsx attachment. Both style builders start from the same bordered,
 * centred base and then set their own font; the header style also adds a solid grey fill.
 * setResponse sets every header before writing the body. It then closes the workbook on success
 * and on failure, so the workbook cannot be written again after the call.
 */
package cn.mirevo.crm.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel 导出工具：表头/数据单元格样式，以及把工作簿作为附件写到响应里
 */
public final class ExportUtil {
    private static final Logger log = LoggerFactory.getLogger(ExportUtil.class);

    private static final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private ExportUtil() {
    }

    /**
     * 表头样式：加粗、灰底、居中、细边框
     */
    public static XSSFCellStyle createHeaderCellStyle(XSSFWorkbook workbook) {
        // Each call adds a new style and a new font to the workbook, so build it once per workbook
        // and reuse it for every header cell.
        XSSFCellStyle style = createBorderedStyle(workbook);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints((short) 11);
        style.setFont(font);
        return style;
    }

    /**
     * 数据样式：居中、细边框
     */
    public static XSSFCellStyle createDataCellStyle(XSSFWorkbook workbook) {
        // Uses the same base as the header style, with no fill and a 10-point regular font; build
        // it once per workbook and share it across data cells.
        XSSFCellStyle style = createBorderedStyle(workbook);
        XSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        return style;
    }

    /**
     * Shared base for both public styles: centred horizontally and vertically, with thin borders
     * on all four sides.
     */
    private static XSSFCellStyle createBorderedStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    /**
     * 把工作簿以附件 fileName 写到响应中，写完关闭工作簿
     */
    public static void setResponse(HttpServletResponse response, Workbook workbook, String fileName) {
        try {
            // URLEncoder turns spaces into '+', which would stay in the saved name, so they are
            // rewritten as %20; e.g. "a b.xlsx" becomes "a%20b.xlsx".
            String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            response.setCharacterEncoding("UTF-8");
            response.setContentType(XLSX_CONTENT_TYPE);
            // The encoded name goes into both the plain filename parameter and the extended
            // filename* UTF-8 form, so clients reading either one get the same name.
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + encodedName + ";filename*=UTF-8''" + encodedName);
            // Headers are set before this point because they can no longer change once the body
            // starts being sent.
            OutputStream outputStream = response.getOutputStream();
            workbook.write(outputStream);
            outputStream.flush();
        } catch (IOException e) {
            log.error("导出excel失败, fileName:{}", fileName, e);
            // Any encoding or write failure is logged with the file name and rethrown as a
            // BusinessException with a generic message, so callers only deal with one error type.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出失败");
        } finally {
            try {
                // Runs whether the write succeeded or failed; a failed close is only logged, so it
                // cannot replace the export result or the BusinessException above.
                workbook.close();
            } catch (IOException e) {
                log.warn("close workbook failed", e);
            }
        }
    }
}
