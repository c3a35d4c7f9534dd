/*
 * Writes a list of CalendarSpreadCombo objects into a one-sheet .xlsx workbook and saves it under
 * the given filename prefix with a timestamp suffix. exportToExcel creates a fresh workbook and
 * has buildSheet fill it. It then writes the file and returns the file's absolute path. buildSheet
 * puts a fixed header in row 0 and one row per combo below it. It rounds the numeric columns to
 * two decimals through the shared priceFormat, and adds wrapped leg text, a hyperlink cell and an
 * autofilter.
 */
package de.ralteno.twsorderbot.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This class creates an Excel sheet based on a list of CalendarSpreadCombo objects.
 * It then adds the rows and formats it, saves it to disk and returns the path.
 */
public final class CalendarExporter {

    private DecimalFormatSymbols symbols;
    /**
     * Pattern "#0.00" with US symbols always yields a '.' decimal separator, so its output can be
     * fed straight back into Double.parseDouble in buildSheet.
     */
    private DecimalFormat priceFormat;

    public CalendarExporter() {
        symbols = new DecimalFormatSymbols(Locale.US);
        priceFormat = new DecimalFormat("#0.00", symbols);
    }

    /**
     * Returns the absolute path of the written file; an empty list still produces a file holding
     * only the header row.
     */
    public final String exportToExcel(List<CalendarSpreadCombo> calendarlist, String filename) {
        XSSFWorkbook workbook = buildSheet(new XSSFWorkbook(), calendarlist, "Calendars");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The timestamp has second resolution, so two exports with the same prefix in the same
        // second target the same file name.
        String date = formatter.format(Calendar.getInstance().getTime());
        // A relative prefix such as "spreads" resolves against the working directory, giving
        // "spreads_calendar_export_<yyyyMMdd_HHmmss>.xlsx".
        File currDir = new File(filename + "_calendar_export_" + date + ".xlsx");
        try (FileOutputStream outputStream = new FileOutputStream(currDir)) {
            workbook.write(outputStream);
            // The path is read before close so the returned value refers to the file just written.
            String absolutePath = currDir.getAbsolutePath();
            workbook.close();
            return absolutePath;
        } catch (FileNotFoundException e) {
            // Both I/O failures are rethrown unchecked, so callers get no path and must catch
            // RuntimeException to react.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills and returns the same workbook it was given; rowNum tracks the next free row and ends
     * at list size plus one.
     */
    private XSSFWorkbook buildSheet(XSSFWorkbook workbook, List<CalendarSpreadCombo> list, String sheetname) {
        Sheet sheet = workbook.createSheet(sheetname);
        // Freezing at row 1 keeps the header visible while scrolling.
        sheet.createFreezePane(0,1);
        // One shared style is created per sheet and reused for every legs cell, instead of
        // creating a style per row.
        XSSFCellStyle wrapQuotes = workbook.createCellStyle();
        wrapQuotes.setWrapText(true);
        CreationHelper createHelper = workbook.getCreationHelper();

        // write header row
        int rowNum = 0;
        // Post-increment leaves rowNum at 1, so the first combo lands directly under the header.
        Row header = sheet.createRow(rowNum++);
        header.createCell(0).setCellValue("index");
        header.createCell(1).setCellValue("underlying");
        header.createCell(2).setCellValue("right");
        header.createCell(3).setCellValue("expiration_front");
        header.createCell(4).setCellValue("expiration_back");
        header.createCell(5).setCellValue("days_difference");
        header.createCell(6).setCellValue("strike");
        header.createCell(7).setCellValue("short_strike_delta");
        header.createCell(8).setCellValue("midprice");
        header.createCell(9).setCellValue("iv_front");
        header.createCell(10).setCellValue("iv_back");
        header.createCell(11).setCellValue("iv_ratio");
        header.createCell(12).setCellValue("legs");
        header.createCell(13).setCellValue("OptionStratURL");


        for (CalendarSpreadCombo c : list) {
            Row row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue(c.index);
            row.createCell(1).setCellValue(c.underlying);
            row.createCell(2).setCellValue(c.right);
            row.createCell(3).setCellValue(c.expirationFront);
            row.createCell(4).setCellValue(c.expirationBack);
            row.createCell(5).setCellValue(c.daysDifference);
            // Formatting then parsing rounds the stored number to two decimals, e.g. 101.456
            // becomes "101.46" and is stored as 101.46; the cell stays numeric, so sorting and
            // filtering still work.
            row.createCell(6).setCellValue(Double.parseDouble(priceFormat.format(c.strike)));
            row.createCell(7).setCellValue(Double.parseDouble(priceFormat.format(c.shortStrikeDelta)));
            row.createCell(8).setCellValue(Double.parseDouble(priceFormat.format(c.midprice)));
            row.createCell(9).setCellValue(Double.parseDouble(priceFormat.format(c.ivFront)));
            row.createCell(10).setCellValue(Double.parseDouble(priceFormat.format(c.ivBack)));
            row.createCell(11).setCellValue(Double.parseDouble(priceFormat.format(c.ivRatio)));
            Cell linkedCell = row.createCell(12);
            linkedCell.setCellValue(c.describeLegs());
            // Height is the default row height times the legs line count plus one; the regex
            // accepts CRLF, CR or LF breaks, so a three-line legs text gives four default heights.
            row.setHeightInPoints((sheet.getDefaultRowHeightInPoints() * (c.describeLegs().split("\r\n|\r|\n").length + 1)));
            linkedCell.setCellStyle(wrapQuotes);


            Cell url = row.createCell(13);
            url.setCellValue(c.optionStratUrl);
            // The cell shows the URL text and also carries a URL hyperlink to the same address.
            XSSFHyperlink link = (XSSFHyperlink) createHelper.createHyperlink(HyperlinkType.URL);
            link.setAddress(c.optionStratUrl);
            url.setHyperlink(link);

        }

        // The filter spans the header to the last data row and columns 0 to 11 (index to
        // iv_ratio); the legs and URL columns are left out, and with an empty list it covers only
        // the header.
        sheet.setAutoFilter(new CellRangeAddress(0, rowNum - 1, 0, 11));

        return workbook;
    }
}
