package com.welravex.blood.graph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the graph and weight tests share: a selected person and readings in the store, the main
 * screen opened on a drawer section, a chart drawn the way the screen shows it, and a tap on it.
 */
public final class ChartScreen {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private ChartScreen() {
    }

    public static Person person(String name, double height) {
        Person person = new Person();
        person.uuid = UUID.randomUUID().toString();
        person.name = name;
        person.avatar = "avatar_1";
        person.height = height;
        person.selected = true;
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        return person;
    }

    public static Blood reading(Person person, int daysAgo, int sistolica, int diastolica, int pulse,
            double weight, int typeWeight) {
        Blood blood = new Blood();
        blood.uid = UUID.randomUUID().toString();
        blood.userUID = person.uuid;
        blood.date = System.currentTimeMillis() - daysAgo * DAY;
        blood.sistolica = sistolica;
        blood.diastolica = diastolica;
        blood.pulse = pulse;
        blood.weight = weight;
        blood.typeWeight = typeWeight;
        blood.person.setTarget(person);
        ObjectBox.boxStore.boxFor(Blood.class).put(blood);
        return blood;
    }

    /** The main screen, then the drawer's item navId, as a user opens a section. */
    public static MainActivity open(int navId) {
        // The presenters' AsyncTasks run at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView navigation = main.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(navId, 0);
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    public static int color(int res) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), res);
    }

    public static List<Integer> colors(int... resources) {
        List<Integer> colors = new ArrayList<>();
        for (int res : resources) colors.add(color(res));
        return colors;
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the index-th point where the chart draws it. */
    public static void touch(View chart, int index) {
        float[] point = draw(chart).points.get(index);
        tap(chart, point[0], point[1]);
    }

    /** The view and all views inside it, as they lie on the screen. */
    public static List<View> views(View view) {
        List<View> views = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The first-use tour's prompt on the screen, or null. */
    public static View prompt(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.getClass().getSimpleName().equals("PromptView")) return view;
        }
        return null;
    }

    /** Taps through the tour's prompts, each showing its text, until none is left. */
    public static void tour(Activity activity, int... primaries) {
        for (int primary : primaries) {
            View prompt = prompt(activity);
            assertNotNull(activity.getString(primary), prompt);
            assertTrue(draw(prompt).texts.contains(activity.getString(primary)));
            tap(prompt, 5, 5);
        }
        assertNull(prompt(activity));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws the view as the screen would and keeps its points (x, y, colour) and its texts. */
    public static Drawn draw(View view) {
        Drawn drawn = new Drawn(view);
        view.draw(drawn);
        return drawn;
    }

    public static final class Drawn extends Canvas {
        public final List<float[]> points = new ArrayList<>();
        public final List<Integer> colors = new ArrayList<>();
        public final List<String> texts = new ArrayList<>();

        Drawn(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            points.add(new float[]{cx, cy});
            colors.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }
    }
}
