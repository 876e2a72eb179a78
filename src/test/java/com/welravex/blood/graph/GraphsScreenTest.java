/*
 * Robolectric tests of the graphs section: each test stores a selected person's readings, radial
 * pulses and respiration records, opens the section from the drawer, then moves the period spinner
 * and the tabs. It checks what the chart draws, read through ChartScreen's recording canvas as
 * circle colours and texts, and what the detail panel shows after a tap. The spinner's period
 * stays selected across tab changes, so later assertions build on earlier steps in order. Records
 * go into the ObjectBox store, which closeStore closes after each test.
 */
package com.welravex.blood.graph;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import static com.welravex.blood.graph.ChartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The graphs section, opened from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GraphsScreenTest {

    @After
    public void closeStore() {
        TestStore.close();
    }

    @Test
    public void eachTabChartsThePeriodWithItsLimitLinesAndBands() {
        Person ana = person("Ana", 165);
        reading(ana, 12, 110, 70, 58, 70, 1);
        reading(ana, 6, 125, 85, 72, 70, 1);
        reading(ana, 2, 150, 95, 105, 70, 1);
        reading(ana, 25, 135, 70, 80, 70, 1);
        // Only spinner position 3 and wider reach this reading of 150 days ago; the one of 400
        // days ago stays outside every period the test selects.
        reading(ana, 150, 185, 125, 90, 70, 1);
        reading(ana, 400, 120, 80, 70, 70, 1);
        // Radial pulses at 3 and 40 days ago appear only on tab 3; the older one shows only once
        // the year is chosen.
        chrono(ana, 3, 66, null);
        chrono(ana, 40, 70, null);
        respiration(ana, 4, 16);
        MainActivity main = graphs();
        LineChart chart = main.findViewById(R.id.chart);
        Spinner spinner = main.findViewById(R.id.spinner);
        TabLayout tabs = main.findViewById(R.id.tabs);

        // Systolic, 15 days: three readings in their bands, the pressure limits
        ChartScreen.Drawn drawn = draw(chart);
        // Colours follow the points oldest first: 110 (12 days) takes tension_1, 125 (6 days)
        // tension_2 and 150 (2 days) tension_4; the 25-day reading lies outside this first period.
        assertEquals(colors(R.color.tension_1, R.color.tension_2, R.color.tension_4), drawn.colors);
        assertTrue(drawn.texts.containsAll(Arrays.asList("Hypertension (140)", "Hypotension (80)")));
        choose(spinner, 1);
        // Position 1 adds the reading of 25 days ago, systolic 135 in tension_3, at the front as
        // the oldest point.
        assertEquals(colors(R.color.tension_3, R.color.tension_1, R.color.tension_2, R.color.tension_4),
                draw(chart).colors);
        choose(spinner, 3);
        // Position 3 also takes the reading of 150 days ago, 185 in tension_5.
        assertEquals(colors(R.color.tension_5, R.color.tension_3, R.color.tension_1, R.color.tension_2,
                R.color.tension_4), draw(chart).colors);

        // Tab 1 keeps the period of position 3 and charts each reading's second value, 125, 70,
        // 70, 85, 95, so 135/70 turns tension_1 here and 125/85 tension_3, unlike the first tab.
        select(tabs, 1);
        drawn = draw(chart);
        assertEquals(colors(R.color.tension_5, R.color.tension_1, R.color.tension_1, R.color.tension_3,
                R.color.tension_4), drawn.colors);
        assertTrue(drawn.texts.containsAll(Arrays.asList("Hypertension (90)", "Hypotension (60)")));

        select(tabs, 2);
        drawn = draw(chart);
        // Tab 2 draws the five pulses in one colour whatever their value, with the pulse limits
        // instead of the pressure ones.
        assertEquals(Collections.nCopies(5, color(R.color.pulse)), drawn.colors);
        assertTrue(drawn.texts.containsAll(Arrays.asList("High pulse (100)", "Low pulse (60)")));

        // The year takes the radial pulse from 40 days ago too, and still not the reading of 400
        choose(spinner, 4);
        // Still five points: the year reaches past 150 days but not to 400.
        assertEquals(5, draw(chart).colors.size());
        select(tabs, 3);
        drawn = draw(chart);
        assertEquals(Collections.nCopies(2, color(R.color.pulse_radial)), drawn.colors);
        assertTrue(drawn.texts.contains("High pulse (100)"));
        choose(spinner, 0);
        // Back at position 0, the 15-day period, only the radial pulse of 3 days ago is left.
        assertEquals(1, draw(chart).colors.size());

        select(tabs, 4);
        drawn = draw(chart);
        assertEquals(Collections.singletonList(color(R.color.respiration)), drawn.colors);
        // Respiration has one point, no limit lines on the left axis, and the pulse labels of the
        // earlier tabs are gone.
        assertTrue(chart.getAxisLeft().getLimitLines().isEmpty());
        assertFalse(drawn.texts.contains("High pulse (100)"));
    }

    @Test
    public void everyReadingTakesTheBandOfItsDetailPanel() {
        Person ana = person("Ana", 165);
        // 60/50 lands in tension_0, 180/120 in tension_5, 141/91 in tension_4 and 110/70 in
        // tension_1, on the first and the second tab alike.
        reading(ana, 4, 60, 50, 70, 70, 1);
        reading(ana, 3, 180, 120, 70, 70, 1);
        reading(ana, 2, 141, 91, 70, 70, 1);
        reading(ana, 1, 110, 70, 70, 70, 1);
        MainActivity main = graphs();
        LineChart chart = main.findViewById(R.id.chart);
        assertEquals(colors(R.color.tension_0, R.color.tension_5, R.color.tension_4, R.color.tension_1),
                draw(chart).colors);
        select(main.findViewById(R.id.tabs), 1);
        assertEquals(colors(R.color.tension_0, R.color.tension_5, R.color.tension_4, R.color.tension_1),
                draw(chart).colors);

        // Marking the person diabetic moves only 141/91 from tension_4 to tension_5; the person is
        // put again and the section reopened so the change is read from the store.
        ana.diabetic = true;
        ObjectBox.boxStore.boxFor(Person.class).put(ana);
        main = graphs();
        chart = main.findViewById(R.id.chart);
        assertEquals(colors(R.color.tension_0, R.color.tension_5, R.color.tension_5, R.color.tension_1),
                draw(chart).colors);
        select(main.findViewById(R.id.tabs), 1);
        assertEquals(colors(R.color.tension_0, R.color.tension_5, R.color.tension_5, R.color.tension_1),
                draw(chart).colors);
    }

    @Test
    public void touchingAPointShowsItsDetailsAndMarker() {
        Person ana = person("Ana", 165);
        // Weight type 1 is shown in Kg; the comment is set after reading() already stored the
        // record, so it is put a second time.
        Blood kilograms = reading(ana, 5, 132, 84, 71, 70, 1);
        kilograms.comment = "after lunch";
        ObjectBox.boxStore.boxFor(Blood.class).put(kilograms);
        Blood pounds = reading(ana, 2, 118, 76, 64, 70, 2);
        chrono(ana, 3, 66, "resting");
        MainActivity main = graphs();
        LineChart chart = main.findViewById(R.id.chart);
        View panel = main.findViewById(R.id.wrapperValue);
        // Before any tap the detail panel is hidden but keeps its space.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // Point 0 is the older reading, 5 days ago, since points run oldest first.
        touch(chart, 0);
        assertEquals(selectedText(kilograms.date), text(main, R.id.valueSelected));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("132", text(main, R.id.pulseSistolica));
        assertEquals("84", text(main, R.id.pulseDiastolica));
        assertEquals("71 Bmp", text(main, R.id.pulse));
        assertEquals("70.00 Kg", text(main, R.id.weight));
        assertEquals("after lunch", text(main, R.id.comment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardComment).getVisibility());
        // The chart also draws the touched value, here the systolic 132, as its marker text.
        assertTrue(draw(chart).texts.contains("132"));

        // Stored in kilograms, entered in pounds: 70 kg are 154.32 Lb
        touch(chart, 1);
        assertEquals(selectedText(pounds.date), text(main, R.id.valueSelected));
        assertEquals("118", text(main, R.id.pulseSistolica));
        assertEquals("154.32 Lb", text(main, R.id.weight));
        // A reading without a comment hides its comment card entirely.
        assertEquals(View.GONE, main.findViewById(R.id.cardComment).getVisibility());
        assertTrue(draw(chart).texts.contains("118"));

        select(main.findViewById(R.id.tabs), 3);
        // Changing tab hides the panel again until a point of the new chart is touched.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        touch(chart, 0);
        assertEquals("66 Bmp", text(main, R.id.pulseRadial));
        assertEquals("resting", text(main, R.id.commentPulse));
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapperPulse).getVisibility());
        assertTrue(draw(chart).texts.contains("66"));
    }

    @Test
    public void withoutRecordsTheChartShowsItsNoDataText() {
        Person ana = person("Ana", 165);
        reading(ana, 40, 120, 80, 70, 70, 1);
        MainActivity main = graphs();
        LineChart chart = main.findViewById(R.id.chart);

        // The only reading is 40 days old, outside the default 15-day period, so nothing is
        // plotted and the chart draws only its no-data text.
        assertEquals(Collections.singletonList("NO DATA"), draw(chart).texts);
        select(main.findViewById(R.id.tabs), 4);
        assertEquals(Collections.singletonList("NO DATA"), draw(chart).texts);
    }

    @Test
    public void theTourRunsOnce() {
        person("Ana", 165);
        // Opened with open rather than graphs, so the tour flag is not set beforehand and the
        // prompts appear.
        MainActivity main = open(R.id.nav_graphs);

        tour(main, R.string.target_graph_tabs_primary, R.string.target_graph_value_primary,
                R.string.target_graph_range_primary);
        assertTrue(Utils.isTargetGraphShowed());

        // A second opening finds the flag set and shows no prompt.
        assertNull(prompt(open(R.id.nav_graphs)));
    }

    /** The graphs section of a user who has seen the tour. */
    private static MainActivity graphs() {
        // Marks the tour as seen, so the section opens without the prompts that theTourRunsOnce
        // walks through.
        Utils.setTargetGraph(true);
        return open(R.id.nav_graphs);
    }

    private static void chrono(Person person, int daysAgo, int pulse, String comment) {
        Chrono chrono = new Chrono();
        chrono.uid = UUID.randomUUID().toString();
        chrono.userUID = person.uuid;
        // daysAgo times the long DAY is computed in long; 40 days is 3,456,000,000 ms, past the
        // int range.
        chrono.date = System.currentTimeMillis() - daysAgo * DAY;
        chrono.pulse = pulse;
        chrono.comment = comment;
        ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
    }

    private static void respiration(Person person, int daysAgo, int value) {
        Respiration respiration = new Respiration();
        respiration.uid = UUID.randomUUID().toString();
        respiration.userUID = person.uuid;
        respiration.date = System.currentTimeMillis() - daysAgo * DAY;
        respiration.respiration = value;
        ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
    }

    private static void select(TabLayout tabs, int position) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        idle();
    }

    private static String selectedText(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Builds the expected header from the reading's date with Utils.getGraphValueSelectText,
        // so the test hard-codes no date format.
        return Utils.getGraphValueSelectText(calendar);
    }

}
