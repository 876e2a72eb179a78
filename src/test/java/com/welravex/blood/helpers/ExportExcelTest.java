/*
 * Robolectric tests of exporting readings to an .xls file from the drawer: each test stores
 * persons and readings, grants the storage permission or leaves it ungranted, starts the main
 * screen and taps the export item. It then checks the workbook under Documents with Apache POI,
 * the toast or dialog shown, and the activity started next. With the permission granted, the file
 * and the offline promotion come later than the tap, so those tests poll the main looper until the
 * promotion is started for result. Without it, the test drives Dexter's permission activity itself
 * and answers with a denial; the last test checks the promotion screen alone.
 */
package com.welravex.blood.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's export item: Dexter asks for the storage permission, ExportExcel writes every
 * reading into pulse_<date>.xls under Documents, the offline promotion opens and, on return, the
 * dialog names the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExcelTest {

    /**
     * One day in milliseconds, kept long so products such as 3 * DAY stay in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void closeStore() {
        TestStore.close();
    }

    /**
     * Stores a person under a fixed uuid; whether or not it is selected, its readings still go
     * into the export.
     */
    private static Person person(String uuid, String name, boolean selected) {
        Person person = new Person();
        person.setUuid(uuid);
        person.setName(name);
        person.setAvatar("avatar_1");
        person.selected = selected;
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        return person;
    }

    /**
     * Pulse 70, posture 3 and location 1 are fixed and come out in the sheet as "70", "Sitting"
     * and "Left arm"; weight is given in kilograms, and typeWeight picks the unit it is shown in.
     */
    private static void blood(Person person, String uid, long date, int sistolica, int diastolica,
                              double weightKg, int typeWeight, String comment) {
        Blood blood = new Blood();
        blood.uid = uid;
        blood.userUID = person.uuid;
        blood.date = date;
        blood.sistolica = sistolica;
        blood.diastolica = diastolica;
        blood.pulse = 70;
        blood.weight = weightKg;
        blood.typeWeight = typeWeight;
        blood.posture = 3;
        blood.location = 1;
        blood.comment = comment;
        blood.person.setTarget(person);
        ObjectBox.boxStore.boxFor(Blood.class).put(blood);
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the startup work posted to the main looper finish before the test taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return main;
    }

    /**
     * Taps the drawer's export item. With the permission granted Dexter answers at once; otherwise
     * it opens its own activity to ask.
     */
    private static void tapExport(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.navigationView);
        // Runs the item's action directly, as a tap on the drawer entry would, without opening the
        // drawer.
        navigation.getMenu().performIdentifierAction(R.id.nav_export, 0);
    }

    private static File documents() {
        // Expected output folder: Documents at the root of the emulated external storage.
        return new File(Environment.getExternalStorageDirectory(), "Documents");
    }

    private static String cell(Row row, int column) {
        // Each checked cell, numbers included, is read with getStringCellValue, which POI refuses
        // on numeric cells, so the sheet must hold them as text.
        return row.getCell(column).getStringCellValue();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String date(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Expected date text comes from the same Utils formatter, so the row check hard-codes no
        // format or time zone.
        return Utils.getPrettyDateText(calendar);
    }

    @Test
    public void grantedExportWritesEveryReadingThenPromotionThenLocation() throws Exception {
        long now = System.currentTimeMillis();
        // Ben is not the selected person, yet his reading must appear in the sheet too.
        Person ana = person("xls-a", "Ana", true);
        Person ben = person("xls-b", "Ben", false);
        blood(ana, "xls-a1", now - 3 * DAY, 118, 76, 70.5, 1, "morning");
        blood(ben, "xls-b1", now - 2 * DAY, 142, 92, 80.0, 2, "after walk");
        blood(ana, "xls-a2", now - DAY, 125, 85, 71.0, 1, null);
        // Granted before the tap, so Dexter answers at once instead of starting its own activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = startMain();
        tapExport(main);
        ShadowActivity.IntentForResult promotion = null;
        // Polls for up to 200 rounds of 50 ms, about ten seconds, idling the main looper each
        // round, until the promotion has been started for result.
        for (int i = 0; i < 200 && promotion == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            promotion = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull("the offline promotion opens", promotion);
        assertEquals(InterstitialOfflineActivity.class.getName(), promotion.intent.getComponent().getClassName());
        // The promotion is started for result with request code 1000; its result is delivered back
        // to main further down.
        assertEquals(1000, promotion.requestCode);
        Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The export's progress dialog is the latest alert dialog and has already been dismissed.
        assertFalse("progress dialog closed", progress.isShowing());

        File[] files = documents().listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // Name pattern: pulse_, eight digits, an underscore, six digits, then .xls.
        assertTrue(name, name.matches("pulse_\\d{8}_\\d{6}\\.xls"));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(files[0]))) {
            assertEquals(1, workbook.getNumberOfSheets());
            HSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals(main.getString(R.string.excel_sheet), sheet.getSheetName());
            // Last row index 3: heading row 0 plus one row per reading, three in all.
            assertEquals(3, sheet.getLastRowNum());
            int[] headings = {R.string.excel_person, R.string.excel_date, R.string.excel_sistolica,
                    R.string.excel_diastolica, R.string.excel_pulse, R.string.excel_weight,
                    R.string.excel_posture, R.string.excel_location, R.string.excel_comment};
            for (int i = 0; i < headings.length; i++) {
                // Row 0 holds the nine headings in this column order.
                assertEquals(main.getString(headings[i]), cell(sheet.getRow(0), i));
            }
            // Grouped by person, newest first; weights in the unit each reading was taken in.
            String[][] rows = {
                    {"Ana", date(now - DAY), "125", "85", "70", "71.00 Kg", "Sitting", "Left arm", ""},
                    {"Ana", date(now - 3 * DAY), "118", "76", "70", "70.50 Kg", "Sitting", "Left arm", "morning"},
                    {"Ben", date(now - 2 * DAY), "142", "92", "70", "176.37 Lb", "Sitting", "Left arm", "after walk"}};
            // Rows 1 to 3 are compared cell by cell; Ben's 80.0 kg entered in pounds gives 176.37
            // Lb, and Ana's null comment an empty cell.
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length; c++) {
                    assertEquals("row " + (r + 1) + " column " + c, rows[r][c], cell(sheet.getRow(r + 1), c));
                }
            }
        }

        // Back from the promotion: the dialog names the file.
        InterstitialOfflineActivity offline = Robolectric.buildActivity(InterstitialOfflineActivity.class, promotion.intent).setup().get();
        // The back button finishes the promotion with RESULT_OK.
        offline.findViewById(R.id.back).performClick();
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());
        // Robolectric does not hand a finished activity's result to its caller, so it is delivered
        // to main by hand with the same intent.
        shadowOf(main).receiveResult(promotion.intent, Activity.RESULT_OK, null);
        Dialog location = ShadowDialog.getLatestDialog();
        assertTrue(location.isShowing());
        // The dialog's text is message_excel_location filled in with the file name found above.
        assertEquals(main.getString(R.string.message_excel_location, name), message(location));
    }

    @Test
    public void overTwoThousandReadingsExportWithTheirBandFills() throws Exception {
        long now = System.currentTimeMillis();
        Person ana = person("xls-many", "Ana", true);
        // 2100 readings one minute apart, i = 0 the newest; the pressures cycle with i % 90 and i
        // % 60.
        for (int i = 0; i < 2100; i++) {
            blood(ana, "xls-many" + i, now - i * 60_000L, 100 + i % 90, 60 + i % 60, 70, 1, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = startMain();
        tapExport(main);
        for (int i = 0; i < 200 && shadowOf(main).getNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No toast was shown during the export.
        assertNull(ShadowToast.getTextOfLatestToast());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(documents().listFiles()[0]))) {
            // Row 2100 is the oldest reading, i = 2099: systolic 100 + 2099 % 90 = 129 and
            // diastolic 60 + 2099 % 60 = 119.
            Row last = workbook.getSheetAt(0).getRow(2100);
            assertEquals("129", cell(last, 2));
            // 129 gets a yellow fill and 119 an orange one.
            assertEquals(IndexedColors.YELLOW.getIndex(), last.getCell(2).getCellStyle().getFillForegroundColor());
            assertEquals("119", cell(last, 3));
            assertEquals(IndexedColors.ORANGE.getIndex(), last.getCell(3).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    public void noReadingStoredShowsEmptyMessageAndWritesNoFile() {
        person("xls-empty", "Eva", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = startMain();
        tapExport(main);

        // With nothing to export the tap gives a toast, no file and no started activity, checked
        // right after the tap without polling.
        assertEquals(main.getString(R.string.message_excel_empty), ShadowToast.getTextOfLatestToast());
        // Passes whether Documents was never created or is empty.
        assertFalse(documents().exists() && documents().list().length > 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void permanentDenialLeadsToTheAppSettings() {
        person("xls-denied", "Eva", true);
        MainActivity main = startMain();
        // No permission granted, so Dexter starts DexterActivity to ask.
        tapExport(main);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds Dexter's activity from
        // it.
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup();

        // The system dialog opens and answers "deny" with "don't ask again" (no rationale to show).
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dexter.get()).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the request with a denial, as the system dialog would.
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dexter.get().isFinishing());
        // Destroying Dexter's activity and idling lets its answer reach the main screen.
        dexter.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_permission_storage), message(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());
        // A denial writes no file.
        assertFalse(documents().exists() && documents().list().length > 0);
    }

    @Test
    public void offlinePromotionInstallOpensThatAppsStorePage() {
        // Built without an intent, to check the promotion screen on its own.
        InterstitialOfflineActivity offline = Robolectric.buildActivity(InterstitialOfflineActivity.class).setup().get();
        String title = ((TextView) offline.findViewById(R.id.title)).getText().toString();
        String description = ((TextView) offline.findViewById(R.id.description)).getText().toString();
        offline.findViewById(R.id.install).performClick();
        Intent store = shadowOf(offline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The screen shows one of two promotions, so the expected description and store link are
        // chosen by the title it shows.
        if (title.equals(offline.getString(R.string.glucose_title))) {
            assertEquals(offline.getString(R.string.glucose_description), description);
            // The install link is a store details page whose package id ends in .glucose, or
            // .expenses for the other promotion.
            assertTrue(store.getDataString(), store.getDataString().matches("market://details\\?id=[\\w.]+\\.glucose"));
        } else {
            assertEquals(offline.getString(R.string.expenses_title), title);
            assertEquals(offline.getString(R.string.expenses_description), description);
            assertTrue(store.getDataString(), store.getDataString().matches("market://details\\?id=[\\w.]+\\.expenses"));
        }
    }
}
