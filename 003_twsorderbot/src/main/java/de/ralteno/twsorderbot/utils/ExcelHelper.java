/*
 * Builds Excel workbooks with Apache POI and writes each one to a new timestamped .xlsx file in
 * the working directory. The journal path sorts a trade history's executions and keeps only option
 * executions that pass a per-permId quantity check. For each kept execution it aggregates the
 * commission report over all fills with the same permId and writes one row of trade data, cashflow
 * and slippage. The export paths pass combo or calendar lists to private sheet writers, which add
 * rows to the workbook they are given and return it; the caller then writes the file, closes the
 * workbook and returns the file's absolute path.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.CommissionReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ColorScaleFormatting;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.ExtendedColor;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds one shared two-decimal formatter, so every numeric combo and calendar cell is rounded the
 * same way.
 */
public class ExcelHelper {
    private DecimalFormatSymbols symbols;
    private DecimalFormat decimalFormat;

    /**
     * Locale.US fixes the decimal separator to '.', so Double.parseDouble can read back what
     * decimalFormat writes. Under a German locale "1,23" would throw NumberFormatException. The
     * pattern "#0.00" has no grouping and always two decimals: 1234.5 becomes "1234.50" and 1.456
     * becomes "1.46".
     */
    public ExcelHelper() {
        this.symbols = new DecimalFormatSymbols(Locale.US);
        this.decimalFormat = new DecimalFormat("#0.00", symbols);
    }

    /**
     * Each call builds a new workbook and writes a new file rather than opening an existing one.
     * Header row 0 holds German column titles, and each option execution that passes the filter
     * becomes one row starting at row 1.
     */
    public void append_to_journal_excel(TradeHist tradeHist, Logger logger){
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("trades");
        Helpers helpers = new Helpers();

        // Freezes only the first row, so the header stays visible while scrolling. No columns are
        // frozen.
        sheet.createFreezePane( 0, 1 ) ;

        XSSFRow row_head = sheet.createRow(0);
        // rowcount is the index of the last written row; it also sets the bottom of the autofilter
        // range.
        int rowcount = 0;

        row_head.createCell(0).setCellValue("Konto");
        row_head.createCell(1).setCellValue("Datum");
        row_head.createCell(2).setCellValue("Entry/ Exit");
        row_head.createCell(3).setCellValue("Buy/ Sell");
        row_head.createCell(4).setCellValue("Symbol");
        row_head.createCell(5).setCellValue("Menge");
        row_head.createCell(6).setCellValue("Put/ Call");
        row_head.createCell(7).setCellValue("Preis");
        row_head.createCell(8).setCellValue("Expiration");
        row_head.createCell(9).setCellValue("Strike");
        row_head.createCell(10).setCellValue("Währung");
        row_head.createCell(11).setCellValue("Cashflow");
        row_head.createCell(12).setCellValue("Provision");
        row_head.createCell(13).setCellValue("Exit Slippage");
        row_head.createCell(14).setCellValue("Order Reference");
        row_head.createCell(15).setCellValue("Perm Id");

        // Sorts the list returned by getExeDetails in place by comparing the execution time
        // strings. The loop below walks that same list, so rows appear in that string order.
        Collections.sort(tradeHist.getExeDetails(),
                (e1, e2) -> e1.getExecution().time().compareTo(e2.getExecution().time()));

        // My logic will be:
        // Of all the executions, I want to only log information for executions that have a Qty of more or equal to all other Executions that share the same permId
        for (ExecutionDetails executionDetail : tradeHist.getExeDetails()) {
            ExecutionDetails current = executionDetail;
            //第一层过滤： 如果是OPT，符合规则的trade record才保留
            if (current.getContract().getSecType().strip().equals("OPT")) {
                // Only an execution for which hasOtherElementWithHigherQty returns false is
                // written; its quantity is passed as a long.
                if (!current.hasOtherElementWithHigherQty(tradeHist.getExeDetails(), current.getExecution().permId(), current.getExecution().cumQty().longValue())) {
                    //如果符合规则，聚合相同permId的所有execId的commission报告
                    List<ExecutionDetails> p = current.getAllExecIdsForPermId(tradeHist.getExeDetails(), current.getExecution().permId());
                    // rowcount is incremented before createRow, so the first data row is 1,
                    // directly below the header.
                    rowcount++;
                    XSSFRow row = sheet.createRow(rowcount);

                    // Commission and realized PnL come from all fills in p, not just the current
                    // execution.
                    CommissionReport comRep = tradeHist.getAggregatedComRepByMultipleExecId(p);

                    if (comRep.realizedPNL() > 10000000) { comRep.realizedPNL(0); } //treat implausibly large values as unset

                    // Entry is the default. The all-zero case (no commission, no realized PnL,
                    // zero average price) is labelled expired/assigned, and any nonzero realized
                    // PnL means Exit. Example: commission 1.05 with PnL 0 gives Entry; PnL -40
                    // gives Exit.
                    String entryExit = "Entry";
                    if (comRep.commission() == 0 && comRep.realizedPNL() == 0 && current.getExecution().avgPrice() == 0) { entryExit = "Verfallen / Zugewiesen";} //Expired / Assigned
                    else if (comRep.realizedPNL() != 0) { entryExit = "Exit"; }

                    CreationHelper createHelper = wb.getCreationHelper();
                    CellStyle doubleStyle = wb.createCellStyle();
                    DataFormat df = wb.createDataFormat();
                    // Built-in format "#,##0.00" shows a thousands separator and two decimals, so
                    // 1234.5 displays as 1,234.50.
                    doubleStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));

                    row.createCell(0).setCellValue(current.getExecution().acctNumber());

                    XSSFCellStyle cstyle = wb.createCellStyle();
                    DataFormat format = createHelper.createDataFormat();
                    // setCellValue with a LocalDateTime stores an Excel date serial number.
                    // Without this style the cell would display as a plain number.
                    cstyle.setDataFormat(format.getFormat("dd.mm.yyyy hh:mm:ss"));
                    XSSFCell cellToFormat = row.createCell(1);
                    // The execution time string is parsed by helpers.getDateFromString and
                    // converted to a LocalDateTime before it is stored.
                    cellToFormat.setCellValue(helpers.getDateFromString(current.getExecution().time()).toLocalDateTime());
                    cellToFormat.setCellStyle(cstyle);

                    row.createCell(2).setCellValue(entryExit);
                    row.createCell(3).setCellValue(current.getExecution().side());
                    row.createCell(4).setCellValue(current.getContract().symbol());
                    row.createCell(5).setCellValue(current.getExecution().cumQty().longValue());
                    row.createCell(6).setCellValue(current.getContract().right().toString());
                    // The price is rounded by the helper and then displayed through doubleStyle.
                    row.createCell(7).setCellValue(helpers.RoundToTwoDecimals(current.getExecution().avgPrice()));
                    CellUtil.getCell(row, 7).setCellStyle(doubleStyle);

                    XSSFCellStyle cstyle2 = wb.createCellStyle();
                    DataFormat format2 = createHelper.createDataFormat();
                    cstyle2.setDataFormat(format2.getFormat("dd.mm.yyyy"));
                    XSSFCell cellToFormat2 = row.createCell(8);
                    // Expiration comes from lastTradeDateOrContractMonth, parsed by
                    // getDateFromStringYYYYMMdd, and is shown as a date only.
                    cellToFormat2.setCellValue(helpers.getDateFromStringYYYYMMdd(current.getContract().lastTradeDateOrContractMonth()));
                    cellToFormat2.setCellStyle(cstyle2);

                    row.createCell(9).setCellValue(current.getContract().strike());
                    row.createCell(10).setCellValue(current.getContract().currency());

                    // Example: 2 contracts, multiplier "100" and average price 1.50 give 300. A
                    // BOT fill turns this into -300, and a commission of 2.10 makes it -302.10.
                    // Any other side keeps it positive, giving 297.90 after commission. The
                    // multiplier is parsed from a string; if it is null or not numeric, the
                    // exception is not caught and ends the whole export.
                    double cashflow = current.getExecution().cumQty().longValue() * Double.parseDouble(current.getContract().multiplier()) * current.getExecution().avgPrice();
                    //BOT is a negative cashflow as it's a purchase, and SELL is a positive cashflow as it's a sell action
                    if (current.getExecution().side().equals("BOT")) cashflow = -cashflow;

                    //remove commission from cashflow
                    cashflow -= comRep.commission();
                    row.createCell(11).setCellValue(helpers.RoundToTwoDecimals(cashflow));
                    CellUtil.getCell(row, 11).setCellStyle(doubleStyle);

                    row.createCell(12).setCellValue(helpers.RoundToTwoDecimals(comRep.commission()));
                    CellUtil.getCell(row, 12).setCellStyle(doubleStyle);

                    // The stop price is read from the text after "SL Price:" in the order
                    // reference. With "... SL Price: 1.20" and an average price of 1.35, slippage
                    // is 0.15.
                    double slippage = 0;
                    if (current.getExecution().orderRef() != null && current.getExecution().orderRef().contains("SL Price:")) {
                        // A parse failure leaves slippage at 0. So does a reference that ends with
                        // the marker, because split drops the trailing empty piece and index 1
                        // throws ArrayIndexOutOfBoundsException, which is caught here. Extra text
                        // after the number also makes the parse fail.
                        try {
                            double sl = Double.parseDouble(current.getExecution().orderRef().split("SL Price:")[1].strip());
                            slippage = current.getExecution().avgPrice() - sl;
                        } catch (Exception e) { }
                    }

                    // A zero slippage leaves cell 13 empty, so an exact zero cannot be told apart
                    // from a missing stop price.
                    if (slippage != 0) {
                        row.createCell(13).setCellValue(helpers.RoundToTwoDecimals(slippage));
                        CellUtil.getCell(row, 13).setCellStyle(doubleStyle);
                    }

                    row.createCell(14).setCellValue(current.getExecution().orderRef());
                    row.createCell(15).setCellValue(current.getExecution().permId());
                }
            }

        }

        // The filter covers columns 0 to 14, so the Perm Id column is outside it. With no written
        // rows it spans only the header.
        sheet.setAutoFilter( new CellRangeAddress( 0, rowcount, 0, 14 ) ) ;
        // column widths are given in 1/256 of a character width
        float width = 145.0F / 7.0F;
        int widthUnit = 256;
        // Example: 145/7 ≈ 20.714 characters, times 256 ≈ 5302.86, which floors to 5302. This
        // width is applied to all 16 columns.
        int cellWidth =  (int) Math.floor(widthUnit * width);
        for (int i = 0;i < 16; ++i) {
            sheet.setColumnWidth(i, cellWidth);
        }

        // Column 2 is then widened to 152/7 × 256 ≈ 5558.86, which floors to 5558.
        width = 152.0F / 7.0F;
        sheet.setColumnWidth(2, (int) Math.floor(widthUnit * width));

        SimpleDateFormat formatterCalender = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The file name is tradejournal_ plus the local time to the second, so two exports within
        // the same second write to the same name. Checked I/O exceptions are rethrown unchecked.
        try (FileOutputStream out = new FileOutputStream("tradejournal_"+formatterCalender.format(Calendar.getInstance().getTime())+".xlsx")) {
                wb.write(out); wb.close(); }
        catch (FileNotFoundException e) { throw new RuntimeException(e); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    /**
     * Writes both combo lists with the full column set and conditional colouring into one file
     * named from book and the current time. The path is assigned only after a successful write;
     * every I/O failure throws instead of returning.
     */
    public String save_to_Excel(List<Combo> combosAll, List<Combo> combosFiltered, String book){

        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook = writeCombosInSheet(workbook, combosAll, "All Combos");
        workbook = writeCombosInSheet(workbook, combosFiltered, "Filtered Combos");
        //mark everything unselected, except the second sheet
        workbook.getSheetAt(0).setSelected(false);
        workbook.getSheetAt(1).setSelected(true);

        // Selection and the active sheet are set separately. Leaving sheet 0 selected as well
        // would open the file with both tabs grouped.
        workbook.setActiveSheet(1);

        SimpleDateFormat formatterCalender = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File f = new File(book+"_combos_export_"+formatterCalender.format(Calendar.getInstance().getTime())+".xlsx");
        String path = null;
        try (FileOutputStream out = new FileOutputStream(f)) { workbook.write(out); path = f.getAbsolutePath(); workbook.close(); }
        catch (FileNotFoundException e) { throw new RuntimeException(e); }
        catch (IOException e) { throw new RuntimeException(e); }

        return path;
    }

    /**
     * Same flow as save_to_Excel, but it uses the basic writer: eight columns and no conditional
     * colouring.
     */
    public String save_to_Excel_bwb_general(List<Combo> combosAll, List<Combo> combosFiltered, String book){

        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook = writeCombosInSheetBasic(workbook, combosAll, "All Combos");
        workbook = writeCombosInSheetBasic(workbook, combosFiltered, "Filtered Combos");
        //mark everything unselected, except the second sheet
        workbook.getSheetAt(0).setSelected(false);
        workbook.getSheetAt(1).setSelected(true);

        workbook.setActiveSheet(1);

        SimpleDateFormat formatterCalender = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File f = new File(book+"_combos_export_"+formatterCalender.format(Calendar.getInstance().getTime())+".xlsx");
        String path = null;
        try (FileOutputStream out = new FileOutputStream(f)) { workbook.write(out); path = f.getAbsolutePath(); workbook.close(); }
        catch (FileNotFoundException e) { throw new RuntimeException(e); }
        catch (IOException e) { throw new RuntimeException(e); }

        return path;
    }

    /**
     * A single calendar sheet needs no tab selection changes. The file name uses
     * "_calendar_export_" instead of "_combos_export_".
     */
    public String save_to_Excel_cal(List<CalendarSpreadCombo> calendarCombos, String book) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook = writeCalendarsInSheetBasic(workbook, calendarCombos, "Calendars");

        SimpleDateFormat formatterCalender = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File f = new File(book+"_calendar_export_"+formatterCalender.format(Calendar.getInstance().getTime())+".xlsx");
        String path = null;
        try (FileOutputStream out = new FileOutputStream(f)) { workbook.write(out); path = f.getAbsolutePath(); workbook.close(); }
        catch (FileNotFoundException e) { throw new RuntimeException(e); }
        catch (IOException e) { throw new RuntimeException(e); }

        return path;
    }

    /**
     * Adds a sheet to the given workbook, fills header row 0 and then one row per combo with
     * twelve columns, and colours five numeric columns. It returns the same workbook so callers
     * can chain sheets.
     */
    private XSSFWorkbook writeCombosInSheet(XSSFWorkbook workbook, List<Combo> combos, String sheetName) {

        XSSFSheet sheet = workbook.createSheet(sheetName);

        sheet.createFreezePane( 0, 1 ) ;

        XSSFCellStyle wraped = workbook.createCellStyle();
        wraped.setWrapText(true);

        //conditional formatting: red-yellow-green color scale
        SheetConditionalFormatting sheetCF = sheet.getSheetConditionalFormatting();
        // One colour-scale rule is built here and later added to each of the five ranges
        // separately.
        ConditionalFormattingRule rule = sheetCF.createConditionalFormattingColorScaleRule();

        ColorScaleFormatting csf = rule.getColorScaleFormatting();
        String[] coltrs = new String[]{"FFFF0000", "FFFFFF00", "FF00FF00"};
        // The thresholds map to the colours below in order: the lowest value gets the first
        // colour, the 50th percentile the second, and the highest value the third. Larger values
        // are greener whatever their sign.
        csf.getThresholds()[0].setRangeType(ConditionalFormattingThreshold.RangeType.MIN);
        csf.getThresholds()[1].setRangeType(ConditionalFormattingThreshold.RangeType.PERCENTILE);
        csf.getThresholds()[1].setValue(50d);
        csf.getThresholds()[2].setRangeType(ConditionalFormattingThreshold.RangeType.MAX);
        for (int i = 0; i < coltrs.length; i++) {
            ExtendedColor c = (ExtendedColor) csf.getColors()[i];
            c.setARGBHex(coltrs[i]);
        }

        CreationHelper createHelper = workbook.getCreationHelper();

        XSSFRow row_head = sheet.createRow(0);
        int rowcount = 0;

        row_head.createCell(0).setCellValue("index");
        row_head.createCell(1).setCellValue("delta");
        row_head.createCell(2).setCellValue("theta");
        row_head.createCell(3).setCellValue("vega");
        row_head.createCell(4).setCellValue("midPrice");
        row_head.createCell(5).setCellValue("t+0Minus15");
        row_head.createCell(6).setCellValue("theta per 10k Margin");
        row_head.createCell(7).setCellValue("OptionStrat");
        row_head.createCell(8).setCellValue("legs");
        row_head.createCell(9).setCellValue("skew vega");
        row_head.createCell(10).setCellValue("Lower expiration line");
        row_head.createCell(11).setCellValue("P&L at T+60 (ATM)");

        for (Combo comb : combos) {
            rowcount++;
            XSSFRow row = sheet.createRow(rowcount);

            row.createCell(0).setCellValue(comb.index);
            // Formatting and parsing back stores the rounded number, not the text: 12.3456 becomes
            // "12.35" and then 12.35.
            row.createCell(1).setCellValue(Double.parseDouble(decimalFormat.format(comb.delta)));
            row.createCell(2).setCellValue(Double.parseDouble(decimalFormat.format(comb.theta)));
            row.createCell(3).setCellValue(Double.parseDouble(decimalFormat.format(comb.vega)));
            row.createCell(4).setCellValue(Double.parseDouble(decimalFormat.format(comb.midprice)));
            row.createCell(5).setCellValue(Double.parseDouble(decimalFormat.format(comb.tMinus15)));
            row.createCell(6).setCellValue(Double.parseDouble(decimalFormat.format(comb.theta_per_10kMargin)));

            XSSFCell cellToFormat = row.createCell(7);
            cellToFormat.setCellValue(comb.getOptionStratURL());

            // The cell shows the URL as text, and the hyperlink makes it clickable.
            XSSFHyperlink optionStrat = (XSSFHyperlink) createHelper.createHyperlink(HyperlinkType.URL);
            optionStrat.setAddress(comb.getOptionStratURL());
            cellToFormat.setHyperlink(optionStrat);

            XSSFCell cellMultiline = row.createCell(8);
            cellMultiline.setCellValue(comb.toStringExcel());
            // Row height is the default height times (lines + 1). For example, 4 leg lines at a
            // 15-point default give 75 points; the extra line adds padding.
            row.setHeightInPoints((sheet.getDefaultRowHeightInPoints() * (countLines(comb.toStringExcel()) + 1)));
            cellMultiline.setCellStyle(wraped);

            row.createCell(9).setCellValue(Double.parseDouble(decimalFormat.format(comb.skew_vega)));

            row.createCell(10).setCellValue(Double.parseDouble(decimalFormat.format(comb.getLel())));
            row.createCell(11).setCellValue(Double.parseDouble(decimalFormat.format(comb.gettPlus60())));
        }

        // column widths are given in 1/256 of a character width
        float width = 495.0F / 7.0F;
        int widthUnit = 256;

        // The legs column is the widest: 495/7 × 256 ≈ 18102.86, which floors to 18102. The 89/7
        // columns get 3254 and the 131/7 columns get 4790.
        sheet.setColumnWidth(8, (int) Math.floor(widthUnit * width));

        width = 89.0F / 7.0F;
        sheet.setColumnWidth(7, (int) Math.floor(widthUnit * width));

        width = 131.0F / 7.0F;
        sheet.setColumnWidth(6, (int) Math.floor(widthUnit * width));

        width = 131.0F / 7.0F;
        sheet.setColumnWidth(5, (int) Math.floor(widthUnit * width));

        width = 89.0F / 7.0F;
        sheet.setColumnWidth(4, (int) Math.floor(widthUnit * width));

        width = 131.0F / 7.0F;
        sheet.setColumnWidth(10, (int) Math.floor(widthUnit * width));
        sheet.setColumnWidth(11, (int) Math.floor(widthUnit * width));

        // The filter spans index through theta per 10k Margin (columns A to G), leaving out the
        // link, legs and later columns.
        sheet.setAutoFilter( new CellRangeAddress( 0, rowcount, 0, 6 ) ) ;

        // The ranges stop at row 999, so rows beyond it are not coloured. They include the text
        // header in row 1, which a colour scale does not colour.
        CellRangeAddress[] delta = {CellRangeAddress.valueOf("B1:B999")};
        CellRangeAddress[] theta = {CellRangeAddress.valueOf("C1:C999")};
        CellRangeAddress[] vega = {CellRangeAddress.valueOf("D1:D999")};
        CellRangeAddress[] tMinus15 = {CellRangeAddress.valueOf("F1:F999")};
        CellRangeAddress[] theta10k = {CellRangeAddress.valueOf("G1:G999")};
        sheetCF.addConditionalFormatting(delta, rule);
        sheetCF.addConditionalFormatting(theta, rule);
        sheetCF.addConditionalFormatting(vega, rule);
        sheetCF.addConditionalFormatting(tMinus15, rule);
        sheetCF.addConditionalFormatting(theta10k, rule);

        return workbook;
    }

    /**
     * A reduced variant of writeCombosInSheet with eight columns, no conditional formatting, and
     * an autofilter that reaches the legs column.
     */
    private XSSFWorkbook writeCombosInSheetBasic(XSSFWorkbook workbook, List<Combo> combos, String sheetName) {

        XSSFSheet sheet = workbook.createSheet(sheetName);

        sheet.createFreezePane( 0, 1 ) ;

        XSSFCellStyle wraped = workbook.createCellStyle();
        wraped.setWrapText(true);

        CreationHelper createHelper = workbook.getCreationHelper();

        XSSFRow row_head = sheet.createRow(0);
        int rowcount = 0;

        row_head.createCell(0).setCellValue("index");
        row_head.createCell(1).setCellValue("delta");
        row_head.createCell(2).setCellValue("theta");
        row_head.createCell(3).setCellValue("vega");
        row_head.createCell(4).setCellValue("midPrice");
        row_head.createCell(5).setCellValue("t+0Minus15");
        row_head.createCell(6).setCellValue("OptionStrat");
        row_head.createCell(7).setCellValue("legs");

        for (Combo comb : combos) {
            rowcount++;
            XSSFRow row = sheet.createRow(rowcount);

            row.createCell(0).setCellValue(comb.index);
            row.createCell(1).setCellValue(Double.parseDouble(decimalFormat.format(comb.delta)));
            row.createCell(2).setCellValue(Double.parseDouble(decimalFormat.format(comb.theta)));
            row.createCell(3).setCellValue(Double.parseDouble(decimalFormat.format(comb.vega)));
            row.createCell(4).setCellValue(Double.parseDouble(decimalFormat.format(comb.midprice)));
            row.createCell(5).setCellValue(Double.parseDouble(decimalFormat.format(comb.tMinus15)));

            XSSFCell cellToFormat = row.createCell(6);
            cellToFormat.setCellValue(comb.getOptionStratURL());

            XSSFHyperlink optionStrat = (XSSFHyperlink) createHelper.createHyperlink(HyperlinkType.URL);
            optionStrat.setAddress(comb.getOptionStratURL());
            cellToFormat.setHyperlink(optionStrat);

            XSSFCell cellMultiline = row.createCell(7);
            cellMultiline.setCellValue(comb.toStringExcel());
            row.setHeightInPoints((sheet.getDefaultRowHeightInPoints() * (countLines(comb.toStringExcel()) + 1)));
            cellMultiline.setCellStyle(wraped);
        }

        // column widths are given in 1/256 of a character width
        float width = 495.0F / 7.0F;
        int widthUnit = 256;

        sheet.setColumnWidth(7, (int) Math.floor(widthUnit * width));

        width = 131.0F / 7.0F;
        sheet.setColumnWidth(6, (int) Math.floor(widthUnit * width));

        width = 131.0F / 7.0F;
        sheet.setColumnWidth(5, (int) Math.floor(widthUnit * width));

        width = 89.0F / 7.0F;
        sheet.setColumnWidth(4, (int) Math.floor(widthUnit * width));

        sheet.setAutoFilter( new CellRangeAddress( 0, rowcount, 0, 7 ) ) ;

        return workbook;
    }

    /**
     * Writes one row per calendar spread with fourteen columns. Cells 13 and 12 are created out of
     * order, which is harmless because cells are addressed by index. No column widths are set, so
     * columns keep their default width.
     */
    private XSSFWorkbook writeCalendarsInSheetBasic(XSSFWorkbook workbook, List<CalendarSpreadCombo> calendars, String sheetName) {

        XSSFSheet sheet = workbook.createSheet(sheetName);

        sheet.createFreezePane( 0, 1 ) ;

        XSSFCellStyle wraped = workbook.createCellStyle();
        wraped.setWrapText(true);

        CreationHelper createHelper = workbook.getCreationHelper();

        XSSFRow row_head = sheet.createRow(0);
        int rowcount = 0;

        row_head.createCell(0).setCellValue("index");
        row_head.createCell(1).setCellValue("underlying");
        row_head.createCell(2).setCellValue("right");
        row_head.createCell(3).setCellValue("expiration_front");
        row_head.createCell(4).setCellValue("expiration_back");
        row_head.createCell(5).setCellValue("days_difference");
        row_head.createCell(6).setCellValue("strike");
        row_head.createCell(7).setCellValue("short_strike_delta");
        row_head.createCell(8).setCellValue("midprice");
        row_head.createCell(9).setCellValue("iv_front");
        row_head.createCell(10).setCellValue("iv_back");
        row_head.createCell(11).setCellValue("iv_ratio");
        row_head.createCell(12).setCellValue("OptionStratURL");
        row_head.createCell(13).setCellValue("legs");

        for (CalendarSpreadCombo combo : calendars) {
            rowcount++;
            XSSFRow row = sheet.createRow(rowcount);

            // The first six values are written straight from the getters, so the getter's return
            // type picks the setCellValue overload and the cell type. The numeric values after
            // them are rounded through decimalFormat.
            row.createCell(0).setCellValue(combo.index);
            row.createCell(1).setCellValue(combo.getUnderlying());
            row.createCell(2).setCellValue(combo.getRight());
            row.createCell(3).setCellValue(combo.getExpiration_front());
            row.createCell(4).setCellValue(combo.getExpiration_back());
            row.createCell(5).setCellValue(combo.getDays_difference());
            row.createCell(6).setCellValue(Double.parseDouble(decimalFormat.format(combo.strike)));
            row.createCell(7).setCellValue(Double.parseDouble(decimalFormat.format(combo.shortStrikeDelta)));
            row.createCell(8).setCellValue(Double.parseDouble(decimalFormat.format(combo.getMidprice())));
            row.createCell(9).setCellValue(Double.parseDouble(decimalFormat.format(combo.getIv_front())));
            row.createCell(10).setCellValue(Double.parseDouble(decimalFormat.format(combo.getIv_back())));
            row.createCell(11).setCellValue(Double.parseDouble(decimalFormat.format(combo.getIv_ratio())));

            XSSFCell cellMultiline = row.createCell(13);
            cellMultiline.setCellValue(combo.toStringExcel());
            row.setHeightInPoints((sheet.getDefaultRowHeightInPoints() * (countLines(combo.toStringExcel()) + 1)));
            cellMultiline.setCellStyle(wraped);

            XSSFCell cellToFormat = row.createCell(12);
            cellToFormat.setCellValue(combo.getOptionStratURL());

            XSSFHyperlink optionStrat = (XSSFHyperlink) createHelper.createHyperlink(HyperlinkType.URL);
            optionStrat.setAddress(combo.getOptionStratURL());
            cellToFormat.setHyperlink(optionStrat);
        }

        // The filter covers columns 0 to 11, leaving out the URL and legs columns.
        sheet.setAutoFilter( new CellRangeAddress( 0, rowcount, 0, 11 ) ) ;

        return workbook;
    }

    /**
     * Splits on CRLF, CR or LF; CRLF is listed first so "\r\n" counts as one break. String.split
     * drops trailing empty strings, so "a\nb\n" gives 2, and an empty string gives 1. A null
     * argument throws NullPointerException.
     */
    private static int countLines(String data) {
        String[] lines = data.split("\r\n|\r|\n");
        return lines.length;
    }
}
