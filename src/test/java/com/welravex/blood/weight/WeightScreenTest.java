/*
 * Robolectric tests of the weight section opened from MainActivity's drawer on a 411 × 891 dp
 * screen: the weight chart in kilograms or pounds, the BMI chart's colours, limit lines and values
 * from the person's height, the BMI help dialog, the overweight alert and its postponement, the
 * height dialog in centimetres or inches, and the tour running only once. Each test builds a
 * person and readings with the statically imported ChartScreen helpers and opens the section with
 * weight(), or with open() when the tour must run. It then inspects what the charts draw and which
 * dialogs are shown. latestAlert and shows search the shown dialogs and their view trees. After
 * each test, TestStore.close() is called.
 */
package com.welravex.blood.weight;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.welravex.blood.graph.ChartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weight section with its BMI and height, opened from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WeightScreenTest {

    @After
    public void closeStore() {
        // Called after every test.
        TestStore.close();
    }

    @Test
    public void weightChartOfThePeriodInKilogramsOrPounds() {
        Person ana = person("Ana", 170);
        // In each reading call the sixth argument is the weight; the reading at 45 lies outside
        // the period first shown and appears only once the spinner's third choice is picked.
        reading(ana, 45, 120, 80, 70, 75, 1);
        reading(ana, 10, 125, 82, 68, 72.5, 1);
        reading(ana, 3, 118, 76, 64, 70, 1);
        MainActivity main = weight();
        LineChart chart = main.findViewById(R.id.chart);

        // Two colour entries, both the pulse colour, for the two readings in the first period.
        assertEquals(Collections.nCopies(2, color(R.color.pulse)), draw(chart).colors);
        touch(chart, 1);
        assertTrue(draw(chart).texts.contains("70.00 Kg"));
        choose(main.findViewById(R.id.spinner), 2);
        assertEquals(3, draw(chart).points.size());
        touch(chart, 0);
        assertTrue(draw(chart).texts.contains("75.00 Kg"));

        // Reopening the section after switching the preference to pounds shows the first period
        // again, so index 0 is the 72.5 kg reading: 72.5 kg at about 2.2046 lb per kg is 159.83.
        Utils.setPreferencesInteger(Constants.TYPE_WEIGHT, Constants.LB);
        main = weight();
        chart = main.findViewById(R.id.chart);
        touch(chart, 0);
        assertTrue(draw(chart).texts.contains("159.83 Lb"));
        touch(chart, 1);
        assertTrue("70 kg", draw(chart).texts.contains("154.32 Lb"));
    }

    @Test
    public void bmiChartAndValueFromTheHeight() {
        Person ana = person("Ana", 170);
        // Weights 50, 70, 80 and 110 kg at 170 cm give BMIs 17.30, 24.22, 27.68 and 38.06, one per
        // expected colour band.
        reading(ana, 8, 120, 80, 70, 50, 1);
        reading(ana, 6, 132, 84, 71, 70, 1);
        reading(ana, 4, 120, 80, 70, 80, 1);
        reading(ana, 2, 120, 80, 70, 110, 1);
        MainActivity main = weight();
        LineChart imc = main.findViewById(R.id.chartIMC);

        assertEquals(View.GONE, main.findViewById(R.id.emptyHeight).getVisibility());
        assertEquals(colors(R.color.imc_inferior, R.color.imc_normal, R.color.imc_superior,
                R.color.imc_obesity), draw(imc).colors);
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : imc.getAxisLeft().getLimitLines()) limits.add(line.getLimit());
        // The left axis holds three limit lines, in the order 25, 18.5, 35.
        assertEquals(Arrays.asList(25f, 18.5f, 35f), limits);
        // 70 kg / (170 cm)² × 10000 = 24.22
        touch(imc, 1);
        assertTrue(draw(imc).texts.contains("24.22"));
        // Touching a BMI point also fills the pulse view with that reading's systolic value, 132,
        // and marks the same reading on the weight chart.
        assertEquals("132", text(main, R.id.pulseSistolica));
        assertTrue("the weight chart marks the same reading",
                draw(main.findViewById(R.id.chart)).texts.contains("70.00 Kg"));
        touch(imc, 3);
        // 110 kg / (170 cm)² × 10000 = 38.06.
        assertTrue(draw(imc).texts.contains("38.06"));
    }

    @Test
    public void bmiHelpOpensAndCloses() {
        person("Ana", 170);
        MainActivity main = weight();

        main.findViewById(R.id.infoIMC).performClick();
        AlertDialog help = latestAlert();
        assertTrue(help.isShowing());
        // The help dialog is matched by its exact texts, searched in every view of its window.
        assertTrue(shows(help, "Help"));
        assertTrue(shows(help, "Below 18.5: underweight"));
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(help.isShowing());
    }

    @Test
    public void overweightAlertAfterTwentyReadingsAboveTwentyFive() {
        Person bea = person("Bea", 160);
        // 70 kg at 160 cm: BMI 27.34
        for (int day = 1; day < 20; day++) reading(bea, day, 120, 80, 70, 70, 1);
        weight();
        assertNull("19 readings are not enough", latestAlert());

        reading(bea, 20, 120, 80, 70, 70, 1);
        weight();
        AlertDialog alert = latestAlert();
        // The message shows the person's name in capitals.
        assertTrue(shows(alert, "The body mass index of BEA is out of the normal range."));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        long pause = Utils.getPreferencesLong("alert_weight_date") - System.currentTimeMillis();
        // OK postpones the alert: alert_weight_date lies 20 days from now, within a one-minute
        // tolerance.
        assertEquals(20 * DAY, pause, 60_000);

        weight();
        // Reopening shows no new AlertDialog, so the latest is still the one already dismissed.
        assertEquals("not again within 20 days", alert, latestAlert());
    }

    @Test
    public void heightDialogStoresCentimetresFromEitherUnit() {
        // signed in with the person already synced: the new height must reach the account too
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("weight-height", null));
        // A height of 0 shows the empty-height notice, and the height dialog opens with an empty
        // field.
        Person ana = person("Ana", 0);
        ana.sync = true;
        ObjectBox.boxStore.boxFor(Person.class).put(ana);
        reading(ana, 3, 132, 84, 71, 70, 1);
        MainActivity main = weight();
        LineChart imc = main.findViewById(R.id.chartIMC);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyHeight).getVisibility());

        main.findViewById(R.id.heightButton).performClick();
        AlertDialog dialog = latestAlert();
        EditText height = dialog.findViewById(R.id.height);
        assertEquals("", height.getText().toString());
        height.setText("170");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(170.0, ObjectBox.boxStore.boxFor(Person.class).get(ana.id).height, 0.0);
        // The stored height is also written to the person's remote document under
        // accounts/<uid>/persons/<uuid>.
        assertEquals(170.0, FirebaseFirestore.getInstance().collection("accounts")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("persons")
                .document(ana.uuid).get().getResult().getData().get("height"));
        assertEquals(View.GONE, main.findViewById(R.id.emptyHeight).getVisibility());
        touch(imc, 0);
        assertTrue(draw(imc).texts.contains("24.22"));

        main.findViewById(R.id.heightButton).performClick();
        dialog = latestAlert();
        height = dialog.findViewById(R.id.height);
        // The stored height comes back with two decimals.
        assertEquals("170.00", height.getText().toString());
        TextView unit = dialog.findViewById(R.id.typeHeight);
        unit.performClick();
        // The unit popup's ListView is found among its content views; item 1 is inches.
        for (View view : views(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView())) {
            if (view instanceof ListView) ((ListView) view).performItemClick(null, 1, 1);
        }
        idle();
        assertEquals("in", unit.getText().toString());
        // Switching the unit converts the field: 170 cm × 0.393701 = 66.93 in.
        assertEquals("66.93", height.getText().toString());
        height.setText("70");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 70 in / 0.393701 = 177.80 cm; 70 kg / (177.80 cm)² × 10000 = 22.14
        ana = ObjectBox.boxStore.boxFor(Person.class).get(ana.id);
        assertEquals(177.80, ana.height, 0.005);
        // The unit choice is stored with the person as typeHeight 2.
        assertEquals(2, ana.typeHeight);
        touch(imc, 0);
        assertTrue(draw(imc).texts.contains("22.14"));
    }

    @Test
    public void cancelledHeightLeavesTheBmiAsItWas() {
        Person ana = person("Ana", 170);
        reading(ana, 3, 120, 80, 70, 70, 1);
        MainActivity main = weight();

        main.findViewById(R.id.heightButton).performClick();
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.height)).setText("150");
        // The negative button discards the typed 150, so the BMI still uses 170 cm.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Even after a change of period, the single reading's BMI is unchanged.
        choose(main.findViewById(R.id.spinner), 2);
        LineChart imc = main.findViewById(R.id.chartIMC);
        touch(imc, 0);
        assertTrue("70 kg at 170 cm", draw(imc).texts.contains("24.22"));
    }

    @Test
    public void theTourRunsOnce() {
        person("Ana", 170);
        // Opened with open(), not weight(), because the tour-seen flag must still be unset for the
        // tour to run.
        MainActivity main = open(R.id.nav_weight);

        // The five prompts are expected in this order; afterwards the tour-seen flag is set.
        tour(main, R.string.target_weight_info_primary, R.string.target_weight_height_primary,
                R.string.target_weight_graph_pulse_primary, R.string.target_weight_graph_imc_primary,
                R.string.target_weight_range_primary);
        assertTrue(Utils.isTargetWeightShowed());

        // A second visit shows no tour prompt.
        assertNull(prompt(open(R.id.nav_weight)));
    }

    /** The weight section of a user who has seen the tour. */
    private static MainActivity weight() {
        // Setting the tour-seen flag first makes the section open without the tour, as after
        // theTourRunsOnce.
        Utils.setTargetWeight(true);
        return open(R.id.nav_weight);
    }

    private static AlertDialog latestAlert() {
        AlertDialog latest = null;
        // Walks every shown dialog in order and keeps the last AlertDialog, skipping other dialog
        // types shown later; null when none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    private static boolean shows(Dialog dialog, String text) {
        // Only exact, whole-text matches count; partial matches in any TextView of the window do
        // not.
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        }
        return false;
    }
}
