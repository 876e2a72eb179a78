/*
 * Builds a one-sheet .xls workbook of every stored blood pressure record and writes it to the
 * Documents folder on external storage, off the main thread. exportSingleTable hands off to
 * startExportTables, which notifies the listener and then runs exportTables on a new thread.
 * exportTables creates the workbook in the wb field; createSheet writes the header row, and
 * insertItemToSheet then fills one row per record. Completion and error callbacks are posted to
 * the main thread. All these methods share the wb field, so two exports running at once on one
 * instance would both write to it.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welravex.blood.R;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;

public class ExportExcel {

    private static final String TAG = "ExportExcel";

    /**
     * Pounds per kilogram. Stored weights are multiplied by it when the record's weight type is
     * not 1, so a stored 70 is shown as 154.32 Lb.
     */
    private static final double LIBRA = 2.20462;

    private Context context;
    private String exportPath;
    /**
     * Static and bound to the main looper, so every instance posts listener callbacks onto the UI
     * thread, whatever worker thread finished the export.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Workbook of the export in progress. exportTables sets it, and createSheet and
     * insertItemToSheet read it to make styles and fonts, so they must run only after it is
     * assigned.
     */
    private HSSFWorkbook wb;

    /**
     * Reports results under the external storage Documents folder, the same directory exportTables
     * writes into, so the path given to onCompleted names the written file.
     */
    public ExportExcel(Context context) {
        this(context, Environment.getExternalStorageDirectory().toString() + "/Documents/");
    }

    /**
     * exportPath is only used to build the path reported to the listener, not to choose where the
     * file is written.
     */
    private ExportExcel(Context context, String path) {
        this.context = context;
        this.exportPath = path;
    }

    /**
     * Runs on the worker thread. The whole workbook is built in memory before the file is opened,
     * so a failure while reading records never creates the file. An existing file with the same
     * name is overwritten. Any exception propagates to startExportTables, which routes it to
     * onError.
     */
    private void exportTables(String fileName) throws Exception {

        wb = new HSSFWorkbook();
        createSheet(wb.createSheet(context.getString(R.string.excel_sheet)));
        File file = new File(Environment.getExternalStorageDirectory() + "/Documents/");
        // Creates the Documents directory on the first export, because FileOutputStream fails when
        // the parent directory is missing.
        if (!file.exists()) {
            file.mkdirs();
            Log.i(TAG, "PDF directory created");
        }
        File target = new File(file, fileName);
        FileOutputStream fileOut = new FileOutputStream(target);
        // HSSF writes the binary .xls format. fileName is used exactly as given, with no extension
        // added.
        try {
            wb.write(fileOut);
            fileOut.flush();
        } finally {
            fileOut.close();
        }
    }

    /**
     * Returns at once, and the outcome arrives through the listener. The listener may be null to
     * export without any notification.
     */
    public void exportSingleTable(String fileName, final ExportListener listener) {
        startExportTables(fileName, listener);
    }

    private void startExportTables(final String fileName, final ExportListener listener) {
        if (listener != null) {
            // onStart runs synchronously on the caller's thread, before the worker thread exists.
            listener.onStart();
        }

        // A plain thread with no way to cancel it; it holds the Context until the export ends.
        new Thread(() -> {
            try {
                exportTables(fileName);
                if (listener != null) {
                    handler.post(() -> {
                        // Joins exportPath and fileName with no separator, so exportPath must end
                        // with a slash, as the default does.
                        String fullPath = exportPath + fileName;
                        listener.onCompleted(fullPath);
                    });
                }
            } catch (final Exception e) {
                if (listener != null) {
                    handler.post(() -> listener.onError(e));
                }
            }
        }).start();

    }

    /**
     * Writes nine localized headings into row 0, then passes the same list to insertItemToSheet so
     * the data rows use the same column count. The order of headings here must match the
     * column-index branches there.
     */
    private void createSheet(HSSFSheet sheet) {

        HSSFRow row = sheet.createRow(0);
        ArrayList<String> columnList = new ArrayList<>();

        columnList.add(context.getString(R.string.excel_person));
        columnList.add(context.getString(R.string.excel_date));
        columnList.add(context.getString(R.string.excel_sistolica));
        columnList.add(context.getString(R.string.excel_diastolica));
        columnList.add(context.getString(R.string.excel_pulse));
        columnList.add(context.getString(R.string.excel_weight));
        columnList.add(context.getString(R.string.excel_posture));
        columnList.add(context.getString(R.string.excel_location));
        columnList.add(context.getString(R.string.excel_comment));

        for (int i =  0 ; i < columnList.size() ; i++) {
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(new HSSFRichTextString(columnList.get(i)));
            // A fresh yellow solid-fill style is made for each header cell, so all nine headings
            // look the same.
            CellStyle style = wb.createCellStyle();
            style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            cell.setCellStyle(style);
        }

        insertItemToSheet(sheet, columnList);
    }

    /**
     * Loads every Blood record, sorted by userUID ascending and, within one user, by date newest
     * first, so each person's readings are grouped together. Each record becomes one row starting
     * at row 1, below the header, and the column index i picks what goes in each cell. An empty
     * store yields a sheet with only the header. A pressure style is made once for each column
     * and value and then reused, as an .xls file holds about 4000 cell styles at most.
     */
    private void insertItemToSheet(HSSFSheet sheet, ArrayList<String> columnList) {

        List<Blood> bloodList = ObjectBox.boxStore
                .boxFor(Blood.class)
                .query().order(Blood_.userUID).orderDesc(Blood_.date)
                .build().find();
        Map<String, CellStyle> pressureStyles = new HashMap<>();
        int rowIndex = 1;
        for (Blood blood : bloodList) {

            HSSFRow row = sheet.createRow(rowIndex);

            for (int i = 0; i < columnList.size(); i++) {
                HSSFCell cell = row.createCell(i);

                if (i == 0) {
                    // Reads the name through the record's person relation; a reading with no
                    // person gets an empty name.
                    String name = blood.person.getTarget() != null ? blood.person.getTarget().name : "";
                    cell.setCellValue(new HSSFRichTextString(name));
                } else if (i == 1) {
                    // The stored date is in epoch milliseconds. It is wrapped in a Calendar for
                    // Utils.getPrettyDateText and written as a plain string.
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(blood.getDate());
                    String pretty = Utils.getPrettyDateText(date);
                    cell.setCellValue(pretty);
                } else if (i == 2) {
                    // Written as text, with a fill chosen by band: below 80 pink, 80–119 green
                    // with white text, 120–129 yellow, 130–139 light orange, 140–179 orange, 180
                    // and up red with white text. For example, 125 fails the first two tests and
                    // stops at the 129 test, giving yellow.
                    int systolic = blood.getSistolica();
                    String sistolica = String.valueOf(blood.getSistolica());
                    cell.setCellValue(new HSSFRichTextString(sistolica));

                    CellStyle pressureCellStyle = pressureStyles.get("s" + systolic);
                    if (pressureCellStyle != null) {
                        cell.setCellStyle(pressureCellStyle);
                        continue;
                    }
                    pressureCellStyle = wb.createCellStyle();
                    if (systolic < 80) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.PINK.getIndex());
                    } else if (systolic <= 119) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
                        HSSFFont font = wb.createFont();
                        font.setColor(IndexedColors.WHITE.getIndex());
                        pressureCellStyle.setFont(font);
                    } else if (systolic <= 129) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
                    } else if (systolic <= 139) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
                    } else if (systolic <= 179) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
                    } else if (systolic >= 180) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
                        HSSFFont font = wb.createFont();
                        font.setColor(IndexedColors.WHITE.getIndex());
                        pressureCellStyle.setFont(font);
                    }
                    // A fill colour shows only with a solid pattern, which is set here for
                    // whichever band matched.
                    pressureCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                    cell.setCellStyle(pressureCellStyle);
                    pressureStyles.put("s" + systolic, pressureCellStyle);
                } else if (i == 3) {
                    // Diastolic bands: below 60 pink, 60–79 green with white text, 80–89 light
                    // orange, 90–119 orange, 120 and up red with white text. There is no yellow
                    // band, so 85 goes straight to light orange.
                    int diastolic = blood.getDiastolica();
                    String diastolica = String.valueOf(blood.getDiastolica());
                    cell.setCellValue(new HSSFRichTextString(diastolica));

                    CellStyle pressureCellStyle = pressureStyles.get("d" + diastolic);
                    if (pressureCellStyle != null) {
                        cell.setCellStyle(pressureCellStyle);
                        continue;
                    }
                    pressureCellStyle = wb.createCellStyle();
                    if (diastolic < 60) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.PINK.getIndex());
                    } else if (diastolic <= 79) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
                        HSSFFont font = wb.createFont();
                        font.setColor(IndexedColors.WHITE.getIndex());
                        pressureCellStyle.setFont(font);
                    } else if (diastolic <= 89) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
                    } else if (diastolic <= 119) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
                    } else if (diastolic >= 120) {
                        pressureCellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
                        HSSFFont font = wb.createFont();
                        font.setColor(IndexedColors.WHITE.getIndex());
                        pressureCellStyle.setFont(font);
                    }
                    pressureCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                    cell.setCellStyle(pressureCellStyle);
                    pressureStyles.put("d" + diastolic, pressureCellStyle);
                } else if (i == 4) {
                    // Pulse is written as text, the same as the pressure values, with no styling.
                    String pulse = String.valueOf(blood.getPulse());
                    cell.setCellValue(new HSSFRichTextString(pulse));
                } else if (i == 5) {
                    String weightType;
                    String weightText;
                    // Written as text with two decimals and a unit. Type 1 keeps the value as
                    // kilograms, and any other type multiplies it by LIBRA. Locale.US keeps the
                    // decimal point a period whatever the device language.
                    int typeWeight = blood.getTypeWeight();
                    double weight = blood.getWeight();
                    // 1 = kilograms, anything else is shown in pounds
                    if (typeWeight == Constants.KG) {
                        weightType = "Kg";
                        weightText = String.format(Locale.US, "%.2f " + weightType, weight);
                    } else {
                        weightType = "Lb";
                        weightText = String.format(Locale.US, "%.2f " + weightType, weight * LIBRA);
                    }
                    cell.setCellValue(new HSSFRichTextString(weightText));
                } else if (i == 6) {
                    int posture = blood.getPosture();
                    // Posture codes 1 to 3 map to localized labels. Any other value leaves the
                    // cell created but empty.
                    switch (posture) {
                        case Constants.POSTURE_VERTICAL:
                            String vertical = context.getString(R.string.register_vertical);
                            cell.setCellValue(new HSSFRichTextString(vertical));
                            break;
                        case Constants.POSTURE_HORIZONTAL:
                            String lying = context.getString(R.string.register_horizontal);
                            cell.setCellValue(new HSSFRichTextString(lying));
                            break;
                        case Constants.POSTURE_SIT:
                            String sit = context.getString(R.string.register_sit);
                            cell.setCellValue(new HSSFRichTextString(sit));
                            break;
                    }
                } else if (i == 7) {
                    int location = blood.getLocation();
                    // Codes 1 to 4 map to the arm_left, arm_right, doll_left and doll_right
                    // strings. Any other code leaves the cell empty.
                    switch (location) {
                        case Constants.LOCATION_ARM_LEFT:
                            String leftArm = context.getString(R.string.arm_left);
                            cell.setCellValue(new HSSFRichTextString(leftArm));
                            break;
                        case Constants.LOCATION_ARM_RIGHT:
                            String rightArm = context.getString(R.string.arm_right);
                            cell.setCellValue(new HSSFRichTextString(rightArm));
                            break;
                        case Constants.LOCATION_DOLL_LEFT:
                            String leftWrist = context.getString(R.string.doll_left);
                            cell.setCellValue(new HSSFRichTextString(leftWrist));
                            break;
                        case Constants.LOCATION_DOLL_RIGHT:
                            String rightWrist = context.getString(R.string.doll_right);
                            cell.setCellValue(new HSSFRichTextString(rightWrist));
                            break;
                    }
                } else {
                    // With nine headings, only the last column reaches this branch; it holds the
                    // comment text.
                    String comment = blood.getComment();
                    cell.setCellValue(new HSSFRichTextString(comment));
                }
            }
            // Advances only once all nine cells of the current record are written, so each record
            // gets exactly one row.
            rowIndex++;
        }
    }

    /**
     * Export callbacks: onStart on the calling thread, then exactly one of onCompleted (with the
     * file path) or onError, both on the main thread.
     */
    public interface ExportListener {
        void onStart();

        void onCompleted(String file);

        void onError(Exception e);
    }

}
