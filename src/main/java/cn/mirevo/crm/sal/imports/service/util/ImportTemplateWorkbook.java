/*
 * Builds in-memory XLSX import templates, one for leads and one for customer updates. Both public
 * factories first work out which columns are required, then share createSheet. That method writes
 * the instruction row, the required/optional row and the field-name row, makes the data columns
 * text-formatted and freezes the header rows. The leads template then runs decorateColumn on every
 * header, which attaches either a dropdown backed by a hidden option sheet or a hint comment on
 * the field-name cell. That step relies on the field-name cells already existing. The workbook is
 * returned unwritten, and writing it out is left to the caller.
 */
package cn.mirevo.crm.sal.imports.service.util;

import cn.mirevo.crm.common.dto.conf.LeadsConfBaseDto;
import cn.mirevo.crm.common.dto.conf.LeadsConfDetailDto;
import cn.mirevo.crm.sal.imports.service.ImportConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 生成导入模板的Excel工作簿。
 * 第1行为填写说明，第2行标注必填/选填，第3行为字段名称，数据从第4行开始（导入时按此格式校验和读取）。
 */
public final class ImportTemplateWorkbook {

    /** 说明行 */
    public static final int DESC_ROW = 0;
    /** 必填/选填行 */
    public static final int REQUIRED_ROW = 1;
    /** 字段名称行 */
    public static final int NAME_ROW = 2;
    /** 第一行数据 */
    public static final int DATA_START_ROW = 3;
    /** 每次最多导入的行数 */
    public static final int MAX_DATA_ROWS = 5000;

    /**
     * Written verbatim into row 2 of each column, one of the two per column according to that
     * column's required flag.
     */
    public static final String REQUIRED = "必填";
    public static final String OPTIONAL = "选填";

    /**
     * The main sheet is created before any decoration, so it is the workbook's first sheet, and
     * the option sheet, when a dropdown exists, comes after it.
     */
    private static final String SHEET_NAME = "线索";
    /**
     * Created by the first dropdown column and shared by all later ones; the name is also
     * embedded, quoted, in every list formula, so changing it here keeps both uses in step.
     */
    private static final String OPTION_SHEET_NAME = "选项";

    /**
     * Contains five line breaks, so the instruction row is sized for seven lines (105 points); the
     * row limit is built from MAX_DATA_ROWS, keeping the text in step with the validation range.
     */
    private static final String LEADS_DESC = "填写说明：\n"
            + "1. 第2行为“必填”的列不能为空，请勿修改第2、3行的内容及列的顺序；\n"
            + "2. 数据从第4行开始填写，每次最多导入" + MAX_DATA_ROWS + "行，同一文件中手机号不能重复；\n"
            + "3. 日期格式：yyyy-MM-dd，日期时间格式：yyyy-MM-dd HH:mm:ss；单选项从下拉列表中选择，多选项之间用英文逗号分隔；\n"
            + "4. 性别填写“男”或“女”；地区填写省份或城市名称；数据渠道填写渠道名称，为空时使用导入时选择的渠道；\n"
            + "5. 绑定人、推广人填写用户的唯一标识。";

    /**
     * Contains three line breaks, which gives the instruction row a height of 15 * 5 = 75 points.
     */
    private static final String CUSTOMER_UPDATE_DESC = "填写说明：\n"
            + "1. 第2行为“必填”的列不能为空，请勿修改第2、3行的内容及列的顺序；\n"
            + "2. 数据从第4行开始填写，按手机号更新客户；\n"
            + "3. 标签组名和标签成对填写；绑定人填写用户的唯一标识；客户阶段、数据渠道填写名称。";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ImportTemplateWorkbook() {
    }

    /**
     * 按线索字段生成导入模板
     *
     * @param headers 表头字段（顺序即列的顺序）
     * @param type    1=客户名称也必填（开启客户名称排重），其他=仅手机号必填
     */
    public static XSSFWorkbook createWorkbook(List<LeadsConfBaseDto> headers, Integer type) {
        // Objects.equals tolerates a null type, which then falls back to the mobile-only rule.
        boolean nameRequired = Objects.equals(type, 1);
        List<String> names = new ArrayList<>();
        List<Boolean> required = new ArrayList<>();
        // names and required are filled in parallel, so index i in both refers to header i, and
        // createSheet depends on that pairing; required status is decided by the internal field
        // name, not the display name.
        for (LeadsConfBaseDto header : headers) {
            names.add(header.getName());
            String fieldName = header.getFieldName();
            required.add("mobile".equals(fieldName) || (nameRequired && "name".equals(fieldName)));
        }

        XSSFWorkbook workbook = new XSSFWorkbook();
        // The layout must be finished before decoration, because addComment fetches the existing
        // field-name cell of each column.
        XSSFSheet sheet = createSheet(workbook, LEADS_DESC, names, required);
        // The column index equals the header position, matching the order createSheet used.
        for (int col = 0; col < headers.size(); col++) {
            decorateColumn(workbook, sheet, col, headers.get(col));
        }
        return workbook;
    }

    /**
     * 生成客户更新模板，手机号必填
     *
     * @param headers 表头名称（顺序即列的顺序）
     */
    public static XSSFWorkbook createCustomerUpdateWorkbook(List<String> headers) {
        // Here required status is matched on the display text, so only a header spelled exactly
        // 手机号 is marked required; no dropdowns or hints are added, so no option sheet is created.
        List<Boolean> required = headers.stream().map("手机号"::equals).collect(Collectors.toList());
        XSSFWorkbook workbook = new XSSFWorkbook();
        createSheet(workbook, CUSTOMER_UPDATE_DESC, headers, required);
        return workbook;
    }

    /**
     * Precondition: required has at least as many entries as names. Returns the main sheet so the
     * leads factory can decorate it further.
     */
    private static XSSFSheet createSheet(XSSFWorkbook workbook, String desc, List<String> names, List<Boolean> required) {
        XSSFSheet sheet = workbook.createSheet(SHEET_NAME);
        // A floor of one keeps the merge below well-formed, since a merged region needs at least
        // two cells and zero or one column means nothing to merge.
        int columns = Math.max(names.size(), 1);

        // 说明行
        CellStyle descStyle = workbook.createCellStyle();
        descStyle.setWrapText(true);
        descStyle.setVerticalAlignment(VerticalAlignment.TOP);
        descStyle.setFont(createFont(workbook, false, IndexedColors.BLACK));
        Row descRow = sheet.createRow(DESC_ROW);
        // Height is 15 points per text line: the newline count, plus one for the last line, plus
        // one spare; for example, five breaks give 15 * 7 = 105.
        descRow.setHeightInPoints(15 * (StringUtils.countMatches(desc, '\n') + 2));
        Cell descCell = descRow.createCell(0);
        descCell.setCellValue(desc);
        descCell.setCellStyle(descStyle);
        // The instruction cell is merged across every header column so the wrapped text spans the
        // whole template width.
        if (columns > 1) {
            sheet.addMergedRegion(new CellRangeAddress(DESC_ROW, DESC_ROW, 0, columns - 1));
        }

        // 必填/选填行
        CellStyle requiredStyle = createHeadStyle(workbook, IndexedColors.RED, IndexedColors.WHITE);
        // createHeadStyle takes the font colour first and the fill second: required is red text on
        // white, optional is grey text on white, and names are black text on light grey.
        CellStyle optionalStyle = createHeadStyle(workbook, IndexedColors.GREY_50_PERCENT, IndexedColors.WHITE);
        Row requiredRow = sheet.createRow(REQUIRED_ROW);
        // 字段名称行
        CellStyle nameStyle = createHeadStyle(workbook, IndexedColors.BLACK, IndexedColors.GREY_25_PERCENT);
        Row nameRow = sheet.createRow(NAME_ROW);

        // 数据列按文本处理，避免手机号等被转换为数字
        CellStyle textStyle = workbook.createCellStyle();
        // "@" is Excel's text format; as a default column style it governs cells the user types
        // later, so long numbers and leading zeros are kept.
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));

        for (int col = 0; col < names.size(); col++) {
            // Boolean.TRUE.equals treats a null entry as optional.
            boolean isRequired = Boolean.TRUE.equals(required.get(col));
            Cell requiredCell = requiredRow.createCell(col);
            requiredCell.setCellValue(isRequired ? REQUIRED : OPTIONAL);
            requiredCell.setCellStyle(isRequired ? requiredStyle : optionalStyle);

            String name = names.get(col);
            Cell nameCell = nameRow.createCell(col);
            nameCell.setCellValue(name);
            nameCell.setCellStyle(nameStyle);

            // Width in characters is twice the name length plus four, at least 14 and at most 60,
            // then times 256 because POI counts 1/256 of a character. For example, 手机号 gives
            // 3*2+4=10, raised to 14, so 3584; a 30-character name gives 64, capped at 60, so
            // 15360; a null name counts as length 0.
            int width = Math.max(StringUtils.length(name) * 2 + 4, 14);
            sheet.setColumnWidth(col, Math.min(width, 60) * 256);
            sheet.setDefaultColumnStyle(col, textStyle);
        }
        // Freezes rows 0–2 and no columns, so the three header rows stay visible while data
        // scrolls.
        sheet.createFreezePane(0, DATA_START_ROW);
        return sheet;
    }

    /**
     * 按字段类型给列加上下拉选项或填写提示
     */
    private static void decorateColumn(XSSFWorkbook workbook, XSSFSheet sheet, int col, LeadsConfBaseDto header) {
        String fieldName = header.getFieldName();
        // Option names come from the field's detail list with blanks dropped; a null or empty
        // detail list yields an empty list, not null.
        List<String> options = CollectionUtils.isEmpty(header.getDetails()) ? new ArrayList<>()
                : header.getDetails().stream().map(LeadsConfDetailDto::getName)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());

        // The checks on specific field names come first and each returns, so these fields never
        // reach the type switch, whatever their type.
        if ("gender".equals(fieldName)) {
            addListValidation(workbook, sheet, col, Arrays.asList("男", "女"));
            return;
        }
        if ("education".equals(fieldName)) {
            addListValidation(workbook, sheet, col, ImportConst.EDUCATION);
            return;
        }
        if ("area_id".equals(fieldName)) {
            addComment(workbook, sheet, col, "填写省份或城市名称，如：广东、深圳市");
            return;
        }
        if ("channel_id".equals(fieldName)) {
            addComment(workbook, sheet, col, "填写数据渠道名称，为空时使用导入时选择的渠道");
            return;
        }
        if ("binding_user_identifier".equals(fieldName) || "market_user_id".equals(fieldName)) {
            addComment(workbook, sheet, col, "填写用户的唯一标识");
            return;
        }
        // This is the fallback by field type; types 4 and 5 add nothing when no usable option
        // names exist, and unlisted types are left plain.
        switch (header.getType()) {
            case 1:
                addComment(workbook, sheet, col, "填写整数");
                break;
            case 2:
                addComment(workbook, sheet, col, "填写数值");
                break;
            case 3:
                addComment(workbook, sheet, col, "日期格式：yyyy-MM-dd");
                break;
            case 4:
                // Single choice becomes an enforced dropdown only when options exist; with none,
                // the formula would end at row 0 ("$C$1:$C$0").
                if (!options.isEmpty()) {
                    addListValidation(workbook, sheet, col, options);
                }
                break;
            case 5:
                if (!options.isEmpty()) {
                    // Multi-select is shown as a hint rather than a dropdown, because a list
                    // validation with an error box would reject comma-joined values.
                    addComment(workbook, sheet, col, "可多选，用英文逗号分隔：" + String.join(",", options));
                }
                break;
            case 6:
                addComment(workbook, sheet, col, "日期时间格式：yyyy-MM-dd HH:mm:ss");
                break;
            default:
                break;
        }
    }

    /**
     * 数据行的下拉选项，选项放在隐藏的“选项”页中（不受显式列表255字符的限制）
     */
    private static void addListValidation(XSSFWorkbook workbook, XSSFSheet sheet, int col, List<String> options) {
        // The option sheet is looked up by name so every dropdown column shares one sheet; it is
        // hidden once, when it is created.
        XSSFSheet optionSheet = workbook.getSheet(OPTION_SHEET_NAME);
        if (optionSheet == null) {
            optionSheet = workbook.createSheet(OPTION_SHEET_NAME);
            workbook.setSheetHidden(workbook.getSheetIndex(optionSheet), true);
        }
        // Options go into the option sheet's column with the same index as the template column,
        // starting at row 0; rows may already exist from an earlier dropdown column, so they are
        // reused rather than created again.
        for (int i = 0; i < options.size(); i++) {
            Row row = optionSheet.getRow(i);
            if (row == null) {
                row = optionSheet.createRow(i);
            }
            row.createCell(col).setCellValue(options.get(i));
        }
        String column = CellReference.convertNumToColString(col);
        // An absolute range on the hidden sheet: for example, column 2 with three options gives
        // '选项'!$C$1:$C$3.
        String formula = String.format("'%s'!$%s$1:$%s$%d", OPTION_SHEET_NAME, column, column, options.size());

        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint = helper.createFormulaListConstraint(formula);
        // Covers 0-based rows 3 through 5002, exactly MAX_DATA_ROWS rows starting at the first
        // data row.
        CellRangeAddressList range = new CellRangeAddressList(DATA_START_ROW, DATA_START_ROW + MAX_DATA_ROWS - 1, col, col);
        DataValidation validation = helper.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        // With the error box on, a typed value that is not in the list is rejected.
        validation.setShowErrorBox(true);
        validation.createErrorBox("输入有误", "请从下拉列表中选择");
        sheet.addValidationData(validation);
    }

    /**
     * 在字段名称单元格上加填写提示
     */
    private static void addComment(XSSFWorkbook workbook, XSSFSheet sheet, int col, String text) {
        CreationHelper factory = workbook.getCreationHelper();
        // Called once per comment; for XSSF this returns the sheet's existing drawing after the
        // first call, so all comments share it.
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();
        // The anchor spans columns col to col+3 and rows 2 to 5, fixing the size and position of
        // the pop-up box next to the field-name cell.
        anchor.setCol1(col);
        anchor.setCol2(col + 3);
        anchor.setRow1(NAME_ROW);
        anchor.setRow2(NAME_ROW + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(factory.createRichTextString(text));
        // The field-name cell must already exist (createSheet made it); attaching the comment
        // there makes it show on the header.
        sheet.getRow(NAME_ROW).getCell(col).setCellComment(comment);
    }

    private static CellStyle createHeadStyle(XSSFWorkbook workbook, IndexedColors fontColor, IndexedColors fillColor) {
        // Makes a new style, with its own font, on each call; each sheet build makes three head
        // styles in total.
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(fillColor.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setFont(createFont(workbook, true, fontColor));
        return style;
    }

    /**
     * Every call adds a new font to the workbook; callers keep the count low by building styles
     * once per sheet rather than once per cell.
     */
    private static Font createFont(XSSFWorkbook workbook, boolean bold, IndexedColors color) {
        Font font = workbook.createFont();
        font.setFontName("宋体");
        font.setFontHeightInPoints((short) 11);
        font.setBold(bold);
        font.setColor(color.getIndex());
        return font;
    }
}
