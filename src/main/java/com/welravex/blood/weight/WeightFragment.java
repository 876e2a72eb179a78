/*
 * Shows a person's weight history and a derived IMC series as two linked line charts that scroll
 * sideways, plus the blood pressure and pulse of whichever record is selected. The range spinner
 * in the options menu asks WeightPresenterImpl for records. onData stores them in bloods and
 * redraws both charts, whose x values are indexes into that list. Selecting a point on either
 * chart fills the pulse panel, then scrolls to and highlights the same index on the other chart.
 * IMC values need the person's height, which the height dialog edits in centimetres or inches,
 * saves to ObjectBox and queues for a remote sync. On view creation the 20 latest records are
 * checked for a weight alert, and a chain of first-run prompts walks through the controls.
 */
package com.welravex.blood.weight;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.CustomDoubleEditText;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.objectbox.query.Query;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Implements MainActivity.PersonListener to follow changes of the active person and WeightView to
 * receive data, messages and progress state. person is taken from MainActivity and may be null
 * until one is loaded. Several handlers check it, but setPulseValues, alertHeight and
 * onPersonChange read it directly.
 */
public class WeightFragment extends Fragment implements MainActivity.PersonListener, WeightView {

    /**
     * Kilograms times this factor give pounds. It is applied only to the values drawn in setData,
     * not to the records.
     */
    private static final double LIBRA = 2.20462;
    /**
     * Centimetres times this factor give inches. The height dialog multiplies by it to show inches
     * and divides by it to turn typed inches back into stored centimetres, e.g. 70 in / 0.393701 ≈
     * 177.80 cm.
     */
    private static final double INCHES = 0.393701;
    private static final String TAG = "WeightFragment";

    private LineChart chart;
    private MainActivity mainActivity;
    private Person person;
    private Calendar rangeInit;
    /**
     * Index of the last point selected on either chart, written by both selection listeners; -1
     * until a point is chosen.
     */
    private int positionSelected = -1;
    private WeightPresenterImpl presenter;
    private ProgressDialog progressDialog;
    private CustomDoubleEditText customHeight;
    private TextView typeHeight;
    private TextView pulse, pulseSystolic, pulseDiastolic;
    private View wrapperPulse;
    /**
     * Last list delivered to onData. Chart x values are indexes into it, so the axis formatters,
     * the selection listeners and the height dialog's redraw all read it and depend on its order
     * matching the entries.
     */
    private ArrayList<Blood> bloods;
    private LineChart chartIMC;
    private View emptyHeight;
    /**
     * Unit chosen in the open height dialog. It is set from the person's stored unit when the
     * dialog opens and switched by the unit popup. The text watcher and the save button read it to
     * decide whether to divide by INCHES.
     */
    private boolean isCM;
    /**
     * Length of the current range in days, kept so onPersonChange can reload the span the spinner
     * last chose; 15 matches spinner position 0.
     */
    private int days = 15;




    /**
     * Retaining the instance keeps this object and its fields across configuration changes, while
     * onViewCreated still runs again to rebind the views. Declaring an options menu is required
     * for onCreateOptionsMenu to run, and that method builds the range spinner that starts data
     * loading.
     */
    public static WeightFragment newInstance() {
        WeightFragment fragment = new WeightFragment();
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weight, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirebaseManager.shared.analytics(Constants.EVENT_WEIGHT);
        // The host is cast to MainActivity; the person listener, colors, fonts and dialogs all use
        // this reference.
        mainActivity = (MainActivity) getActivity();
        chart = view.findViewById(R.id.chart);
        chartIMC = view.findViewById(R.id.chartIMC);
        emptyHeight = view.findViewById(R.id.emptyHeight);
        wrapperPulse = view.findViewById(R.id.wrapperPulse);
        pulseSystolic = view.findViewById(R.id.pulseSistolica);
        pulseDiastolic = view.findViewById(R.id.pulseDiastolica);
        pulse = view.findViewById(R.id.pulse);
        ImageView help = view.findViewById(R.id.infoIMC);
        ImageView height = view.findViewById(R.id.heightButton);

        help.setOnClickListener(v -> dialogHelp());

        // The height dialog reads and writes the person's height directly, so it opens only when a
        // person is loaded.
        height.setOnClickListener(v -> {
            if(person != null)
                alertHeight();
            else
                presenter.onMessage(R.string.message_error_load_data);
        });
        // Registering here makes this fragment receive onPersonChange when the host switches
        // person.
        mainActivity.personListener = this;
        person = mainActivity.getPerson();


        // The presenter is given this fragment as its WeightView.
        presenter = new WeightPresenterImpl(this);
        // Both charts are configured before any data arrives, so their axis styling and
        // empty-state text are ready.
        initChart();
        initChartIMC();


        // The empty-height notice appears when no person is loaded or the stored height is 0,
        // since IMC values depend on the height.
        if(person != null){
            if(person.getHeight() == 0.0){
                emptyHeight.setVisibility(View.VISIBLE);
            }else{
                emptyHeight.setVisibility(View.GONE);
            }
        }else{
            emptyHeight.setVisibility(View.VISIBLE);
        }

        // The check runs only with a known height and once the stored alert time has passed;
        // dialogAlertWeight pushes that time 20 days ahead.
        if(person != null && person.getHeight() != 0.0) {
            Calendar now = Calendar.getInstance();
            if (Utils.getPreferencesLong(Constants.ALERT_WEIGHT_DATE) < now.getTimeInMillis()) {
                int count = 0;
                // The person's 20 most recent records are checked.
                Query<Blood> query = ObjectBox.boxStore.boxFor(Blood.class).query().equal(Blood_.userUID, this.person.uuid).orderDesc(Blood_.date).build();

                for (Blood b : query.find(0, 20)) {
                    // Same formula as getValueIMC, e.g. 70 / (175 × 175) × 10000 ≈ 22.86, which
                    // does not count, while 80 at 175 cm gives ≈ 26.12, which does.
                    float value = (float) (b.getWeight() / (person.getHeight() * person.getHeight()) * 10000);
                    if(value > 25){
                        count++;
                    }
                }
                // Closing the query releases the resources ObjectBox holds for it.
                query.close();

                // The alert fires only when all 20 checked records are above 25. A person with
                // fewer than 20 records never reaches the count.
                if (count == 20) {
                    dialogAlertWeight();
                }
            }
        }

        // The walkthrough starts at the help icon; the "shown" flag is set only at the end of the
        // chain in tapTarget.
        if(!Utils.isTargetWeightShowed())
            tapTarget(R.id.infoIMC, R.string.target_weight_info_primary, R.string.target_weight_info_secondary);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_graphs_weight, menu);

        // The spinner is the action view of a menu item, so the range filter exists only once the
        // menu is inflated.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.spinner));
        String[] items = getResources().getStringArray(R.array.filter_days_weights);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The range start is the current time moved back by the chosen number of days,
                // e.g. position 2 gives now minus 60 days. A position outside 0–4 leaves it at now
                // and keeps the previous days value. Android also calls this for the spinner's
                // initial selection, which triggers a first load of 15 days.
                rangeInit = Calendar.getInstance();
                switch (position){
                    case 0:
                        rangeInit.add(Calendar.DAY_OF_MONTH, -15);
                        days = 15;
                        break;
                    case 1:
                        rangeInit.add(Calendar.DAY_OF_MONTH, -30);
                        days = 30;
                        break;
                    case 2:
                        rangeInit.add(Calendar.DAY_OF_MONTH, -60);
                        days = 60;
                        break;
                    case 3:
                        rangeInit.add(Calendar.DAY_OF_MONTH, -183);
                        days = 183;
                        break;
                    case 4:
                        rangeInit.add(Calendar.DAY_OF_MONTH, -365);
                        days = 365;
                        break;
                }

                // Without a person or UUID nothing can be queried, so only an error message is
                // shown and the charts keep what they had.
                if(person != null && person.getUuid() != null){
                    presenter.onData(rangeInit, person.getUuid());
                }else{
                    presenter.onMessage(R.string.message_error_load_data);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The list is stored before redrawing because the axis formatters and listeners read the
     * field. fitScreen resets both viewports so the previous range's scroll position does not
     * carry over.
     */
    @Override
    public void onData(ArrayList<Blood> bloods) {
        this.bloods = bloods;
        chart.fitScreen();
        chartIMC.fitScreen();
        setData(bloods);
        setDataIMC(bloods);
    }

    /**
     * Only horizontal dragging is on, with scaling and pinch zoom off, so the user scrolls through
     * a fixed window of points instead of zooming.
     */
    private void initChart() {
        chart.setDrawGridBackground(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragYEnabled(false);
        chart.setDragXEnabled(true);
        chart.setScaleEnabled(false);
        chart.setDrawBorders(false);

        chart.getDescription().setEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.getAxisLeft().removeAllLimitLines();


        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(10f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setEnabled(true);
        // The left axis stays enabled so it still scales the data, but draws neither labels nor
        // its line.
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);

        chart.getAxisRight().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
        xAxis.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLimitLinesBehindData(true);
        xAxis.setSpaceMin(.3f);
        xAxis.setSpaceMax(.3f);
        xAxis.setAvoidFirstLastClipping(true);
        // Granularity 1 keeps x labels on whole numbers, which the formatter casts to an index
        // into bloods.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        // The formatter turns an x index back into that record's date. An index outside bloods is
        // logged and labelled with an empty string instead of throwing.
        if(isAdded())
            xAxis.setValueFormatter((value, axis) -> {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bloods.get((int) value).getDate());
                    return Utils.getGraphDateText(calendar);
                }catch (IndexOutOfBoundsException | IllegalStateException e){
                    Log.e(TAG, "getFormattedValue: " + e.getMessage());
                    return "";
                }
            });
        chart.notifyDataSetChanged();

        // The no-data text is upper-cased and drawn with the app font until entries are set.
        chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
        chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
        chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));

        chart.invalidate();
    }

    /**
     * Builds one entry per record with x equal to its position in the list, so x value i refers to
     * bloods.get(i) in the formatter and listeners.
     */
    private void setData(List<Blood> bloods) {

        if(bloods != null && !bloods.isEmpty()){


            ArrayList<Entry> weightEntries = new ArrayList<>();
            // The unit preference is read on each redraw, so a changed preference shows the next
            // time data is loaded.
            int typeWeight = Utils.getTypeWeight();
            int i = 0;
            for(Blood b: bloods){
                // A weight type of 1 shows kilograms as stored. Any other value multiplies by
                // LIBRA to give pounds. For example, 70 kg becomes about 154.32.
                if(typeWeight == Constants.KG)
                    weightEntries.add(new Entry(i, (float) b.getWeight()));
                else
                    weightEntries.add(new Entry(i, (float) (b.getWeight() * LIBRA)));
                i++;
            }

            LineData data = new LineData(getLineWeight(weightEntries));
            data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            data.setValueTextSize(10f);
            data.setDrawValues(false);
            data.setValueTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
            // Locale.US forces a dot as decimal separator whatever the device locale, giving two
            // decimals.
            data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.format(Locale.US, "%.2f", value));

            // set data
            chart.setData(data);

            chart.setMarker(new MarkerWeight(mainActivity, R.layout.marker_graph));
            chart.notifyDataSetChanged();
            chart.getLegend().setEnabled(false);
            chart.getDescription().setEnabled(false);
            // Selecting a weight point shows that record's pressure and pulse, then mirrors the
            // selection on the IMC chart.
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    positionSelected = (int) h.getX();

                    // h.getX() is the entry's index, which maps straight back to the record
                    // because entries were built in list order.
                    Blood bloodSelected = bloods.get(positionSelected);

                    // When any of the three values is 0 the panel is made INVISIBLE, keeping its
                    // space in the layout, whereas the IMC chart's listener uses GONE.
                    if(bloodSelected.getDiastolica() == 0 || bloodSelected.getSistolica() == 0 || bloodSelected.getPulse() == 0){
                        wrapperPulse.setVisibility(View.INVISIBLE);
                    }else {
                        setPulseValues(bloodSelected.getSistolica(), bloodSelected.getDiastolica());
                        pulse.setText(String.valueOf(bloodSelected.getPulse()) + " Bmp");
                        wrapperPulse.setVisibility(View.VISIBLE);
                    }

                    if(chartIMC != null){
                        // Moving the other chart to the index minus 8 puts the selection near the
                        // middle of its 16-point window, e.g. selecting 20 shows indexes 12 to 28.
                        // Passing false to highlightValue does not call that chart's listener, so
                        // the two listeners do not keep triggering each other.
                        chartIMC.moveViewToX(positionSelected - 8);
                        chartIMC.highlightValue(positionSelected, 0, false);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });

            // At most 16 points are visible at once; moving to bloods.size() scrolls to the end,
            // so the last records in the list are on screen.
            chart.setVisibleXRangeMaximum(16);
            chart.moveViewToX(bloods.size());
            chart.invalidate();


        }else{
            // The empty case only restyles the no-data text and redraws.
            chart.notifyDataSetChanged();
            chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
            chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));

            chart.invalidate();

        }
    }

    /**
     * Styles the weight series with the pulse color, a 2.5-wide line and solid circles of radius
     * 4. The label string does not appear because setData turns the legend off.
     */
    public LineDataSet getLineWeight(ArrayList<Entry> entries){
        LineDataSet lineDataSet = new LineDataSet(entries, getString(R.string.graph_pulse));
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(ContextCompat.getColor(mainActivity, R.color.pulse));
        lineDataSet.setCircleColor(ContextCompat.getColor(mainActivity, R.color.pulse));
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setCircleRadius(4f);
        lineDataSet.setFillAlpha(65);
        lineDataSet.setFillColor(ContextCompat.getColor(mainActivity, R.color.pulse));
        lineDataSet.setHighLightColor(Color.BLACK);
        lineDataSet.setDrawCircleHole(false);
        return lineDataSet;
    }

    /**
     * The isAdded check skips all work while the fragment is not attached. getPerson must return a
     * person here, since its height and UUID are read without a null check.
     */
    @Override
    public void onPersonChange() {

        if(isAdded()) {
            person = mainActivity.getPerson();

            if(person.getHeight() == 0.0){
                emptyHeight.setVisibility(View.VISIBLE);
            }else{
                emptyHeight.setVisibility(View.GONE);
            }

            // Clearing both charts first means nothing from the previous person stays drawn while
            // the new records load. The range is rebuilt from days, so the spinner's last choice
            // is kept.
            chart.setData(null);
            chartIMC.setData(null);
            rangeInit = Calendar.getInstance();
            rangeInit.add(Calendar.DAY_OF_MONTH, -days);
            presenter.onData(rangeInit, person.getUuid());
        }
    }

    /**
     * The limit lines at 18.5, 25 and 35 mark the same boundaries setDataIMC uses for point
     * colors. Each is dashed with 20-unit dashes and 10-unit gaps and has an empty label.
     */
    public LimitLine getLimitNormal(){

        LimitLine limitLine = new LimitLine(25f, "");
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        limitLine.setLineColor(ContextCompat.getColor(mainActivity, R.color.imc_normal));
        limitLine.setLineWidth(1f);
        limitLine.enableDashedLine(20f, 10f, 0f);
        limitLine.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));

        limitLine.setTextSize(10f);
        limitLine.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryTextAlpha));
        return limitLine;
    }

    /**
     * Lower boundary: values below 18.5 get the imc_inferior color in setDataIMC.
     */
    public LimitLine getLimitInferior(){

        LimitLine limitLine = new LimitLine(18.5f, "");
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        limitLine.setLineColor(ContextCompat.getColor(mainActivity, R.color.imc_inferior));
        limitLine.setLineWidth(1f);
        limitLine.enableDashedLine(20f, 10f, 0f);
        limitLine.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
        limitLine.setTextSize(10f);
        limitLine.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryTextAlpha));
        return limitLine;
    }

    /**
     * Upper boundary: values at or above 35 get the imc_obesity color in setDataIMC.
     */
    public LimitLine getLimitObesity(){

        LimitLine limitLine = new LimitLine(35f, "");
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        limitLine.setLineColor(ContextCompat.getColor(mainActivity, R.color.imc_obesity));
        limitLine.setLineWidth(1f);
        limitLine.enableDashedLine(20f, 10f, 0f);
        limitLine.setTextSize(10f);
        limitLine.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
        limitLine.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryTextAlpha));
        return limitLine;
    }

    /**
     * Colors apply per point, in entry order, to both the line segments and the circles. An empty
     * color list falls back to dark gray and shows an error toast.
     */
    public LineDataSet getLineIMC(ArrayList<Entry> entries, List<Integer> colors){
        LineDataSet lineDataSet = new LineDataSet(entries, getString(R.string.register_pulse_sistolica));
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(4f);
        lineDataSet.setFillAlpha(65);
        lineDataSet.setHighLightColor(Color.BLACK);
        lineDataSet.setDrawCircleHole(false);

        if(!colors.isEmpty()) {
            lineDataSet.setColors(colors);
            lineDataSet.setCircleColors(colors);
        } else {
            lineDataSet.setColor(Color.DKGRAY);
            lineDataSet.setCircleColors(new int[]{Color.DKGRAY});

            Utils.makeToast(R.string.message_error_color_graph);
        }

        return lineDataSet;
    }

    /**
     * Divides weight by height squared and multiplies by 10000, with height as the stored
     * centimetres, e.g. 70 / (175 × 175) × 10000 ≈ 22.86. Without a person it shows an error
     * message and returns 0, and setDataIMC calls it once per record, so each record can raise the
     * message.
     */
    public float getValueIMC(double weight){
        if(person != null){
            double height = person.getHeight();
            return (float) (weight / (height * height) * 10000);
        }

        presenter.onMessage(R.string.message_error_load_data);

        return 0f;
    }

    /**
     * Same viewport setup as initChart, plus three limit lines on the left axis.
     * removeAllLimitLines runs first, so the three lines are not added twice to the same axis.
     */
    private void initChartIMC() {
        chartIMC.setDrawGridBackground(false);

        // enable touch gestures
        chartIMC.setTouchEnabled(true);

        // enable scaling and dragging
        chartIMC.setDragYEnabled(false);
        chartIMC.setDragXEnabled(true);
        chartIMC.setScaleEnabled(false);
        chartIMC.setDrawBorders(false);

        chartIMC.getDescription().setEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        chartIMC.setPinchZoom(false);

        chartIMC.getAxisLeft().removeAllLimitLines();

        YAxis leftAxis = chartIMC.getAxisLeft();
        leftAxis.setTextSize(10f);
        leftAxis.addLimitLine(getLimitNormal());
        leftAxis.addLimitLine(getLimitInferior());
        leftAxis.addLimitLine(getLimitObesity());
        leftAxis.setDrawGridLines(false);
        leftAxis.setEnabled(true);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);

        chartIMC.getAxisRight().setEnabled(false);

        XAxis xAxis = chartIMC.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
        xAxis.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLimitLinesBehindData(true);
        xAxis.setSpaceMin(.3f);
        xAxis.setSpaceMax(.3f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        if(isAdded())
            xAxis.setValueFormatter((value, axis) -> {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bloods.get((int) value).getDate());
                    return Utils.getGraphDateText(calendar);
                }catch (IndexOutOfBoundsException | IllegalStateException e){
                    Log.e(TAG, "getFormattedValue: " + e.getMessage());
                    return "";
                }
            });

        chartIMC.setNoDataText(getString(R.string.graph_empty).toUpperCase());
        chartIMC.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
        chartIMC.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));

        chartIMC.invalidate();
    }

    /**
     * Builds one entry per record with x equal to its list index, as setData does, plus a parallel
     * color list, so colors.get(i) styles entry i.
     */
    private void setDataIMC(List<Blood> bloods) {

        if(bloods != null && !bloods.isEmpty()){


            ArrayList<Entry> entries = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();

            int i = 0;
            for (Blood b: bloods) {
                // The weight is cast to float before getValueIMC widens it back to double.
                float value = getValueIMC((float) b.getWeight());
                entries.add(new Entry(i, value));
                // Bands: below 18.5 is imc_inferior, 18.5 up to 25 imc_normal, 25 up to 35
                // imc_superior, and 35 and above imc_obesity; e.g. 22.86 is normal and 26.12 is
                // superior.
                if(value < 18.5f)
                    colors.add(ContextCompat.getColor(mainActivity, R.color.imc_inferior));
                else if(value >= 18.5f && value < 25f)
                    colors.add(ContextCompat.getColor(mainActivity, R.color.imc_normal));
                else if(value >= 25f && value < 35f)
                    colors.add(ContextCompat.getColor(mainActivity, R.color.imc_superior));
                else
                    colors.add(ContextCompat.getColor(mainActivity, R.color.imc_obesity));
                i++;
            }

            LineData data = new LineData(getLineIMC(entries, colors));
            data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            data.setValueTextSize(10f);
            data.setDrawValues(false);
            data.setValueTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));
            data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.format(Locale.US, "%.2f", value));

            // set data
            chartIMC.setData(data);


            chartIMC.setMarker(new MarkerIMC(mainActivity, R.layout.marker_graph));
            chartIMC.notifyDataSetChanged();
            chartIMC.getLegend().setEnabled(false);
            chartIMC.getDescription().setEnabled(false);
            // Mirrors the weight chart's listener. It fills the pulse panel for the selected
            // record, then scrolls to and highlights the same index on the weight chart without
            // calling that chart's listener back.
            chartIMC.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    positionSelected = (int) h.getX();

                    Blood bloodSelected = bloods.get(positionSelected);

                    if(bloodSelected.getDiastolica() == 0 || bloodSelected.getSistolica() == 0 || bloodSelected.getPulse() == 0){
                        // Here a missing value removes the panel from the layout with GONE, unlike
                        // INVISIBLE on the weight chart.
                        wrapperPulse.setVisibility(View.GONE);
                    }else {
                        setPulseValues(bloodSelected.getSistolica(), bloodSelected.getDiastolica());
                        pulse.setText(bloodSelected.getPulse() + " Bmp");
                        wrapperPulse.setVisibility(View.VISIBLE);
                    }

                    if(chart != null){
                        chart.moveViewToX(positionSelected - 8);
                        chart.highlightValue(positionSelected, 0, false);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });

            // Same 16-point window and scroll to the end as the weight chart, so both charts start
            // aligned on the same indexes.
            chartIMC.setVisibleXRangeMaximum(16);
            chartIMC.moveViewToX(bloods.size());
            chartIMC.invalidate();
        }else{
            chartIMC.setNoDataText(getString(R.string.graph_empty).toUpperCase());
            chartIMC.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            chartIMC.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/ApLetter_regular.ttf"));

            chartIMC.invalidate();
        }
    }

    /**
     * Opens an edit dialog for the person's height, shown in the person's stored unit. Centimetres
     * are what gets saved, converted with INCHES for display and entry.
     */
    public void alertHeight(){

        final double height = person.getHeight();
        View dialogLayout = LayoutInflater.from(mainActivity).inflate(R.layout.custom_height, null);
        customHeight = dialogLayout.findViewById(R.id.height);
        customHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The person's height is updated on every keystroke, before Save is pressed.
                // Cancel closes the dialog without writing to the database and puts the height
                // shown when the dialog opened back on the Person object in memory.
                if(!customHeight.getText().toString().isEmpty()) {
                    // Typed inches are converted to centimetres as they are typed, e.g. 70 becomes
                    // ≈ 177.80.
                    if(isCM){
                        person.setHeight(customHeight.getValue());
                    }else{
                        person.setHeight(customHeight.getValue() / INCHES);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        typeHeight = dialogLayout.findViewById(R.id.typeHeight);
        typeHeight.setOnClickListener(this::typeHeight);
        // isCM comes from the person's stored unit, so the label and the prefilled text match the
        // saved choice.
        isCM = person.getTypeHeight() == Constants.CM;
        typeHeight.setText(isCM ? R.string.preferences_cm : R.string.preferences_in);

        if (isCM) {
            // The prefill has two decimals with a dot and stays empty when the height is 0; e.g.
            // 175 cm shows "175.00" in centimetres or "68.90" in inches.
            customHeight.setText(person.getHeight() == 0.0 ? "" : String.format(Locale.US, "%.2f", person.getHeight()).replace(",", "."));
        } else {
            customHeight.setText(person.getHeight() == 0.0 ? "" : String.format(Locale.US, "%.2f", person.getHeight() * INCHES).replace(",", "."));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.weight_height);
        builder.setView(dialogLayout);

        // A null listener here, with the real one attached after show(), keeps the dialog open
        // when validation fails. AlertDialog's own button handling dismisses on any click, and
        // getButton returns the button only after show().
        builder.setPositiveButton(R.string.button_save, null);
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, which) -> person.setHeight(height));
        builder.setOnCancelListener(dialogInterface -> person.setHeight(height));

        final AlertDialog dialog = builder.create();
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to appear together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> {
            // Empty text and text that Double.parseDouble rejects each show their own message and
            // leave the dialog open. The parsed number is discarded; getValue() supplies the
            // height.
            if(customHeight.getText().toString().isEmpty()){
                presenter.onMessage(R.string.message_error_height_empty);
            }else{
                try{
                    Double.parseDouble(customHeight.getText().toString());
                }catch (NumberFormatException e){
                    presenter.onMessage(R.string.message_error_height_format);
                    return;
                }

                // Saving records both the unit and the height in centimetres, so the next opening
                // shows the same unit.
                if (isCM) {
                    person.setTypeHeight(Constants.CM);
                    person.setHeight(customHeight.getValue());
                } else {
                    person.setTypeHeight(Constants.IN);
                    person.setHeight(customHeight.getValue() / INCHES);
                }

                // The height is saved locally first, unsynced, so that the pending sync sends it.
                // The remote sync runs only when the network check succeeds and the "auth"
                // preference is set.
                person.setSync(false);
                ObjectBox.boxStore.boxFor(Person.class).put(person);

                // Only the IMC chart is redrawn from the current records, because the weight
                // values do not depend on the height.
                setDataIMC(bloods);
                emptyHeight.setVisibility(View.GONE);
                chartIMC.setVisibility(View.VISIBLE);
                InternetTask.newInstance(success -> {
                    if(success) {
                        if(Utils.getPreferencesBoolean(Constants.AUTH))
                            FirebaseManager.shared.pendingSyncPerson();
                    }
                }).execute();
                dialog.dismiss();
            }
        });

    }

    /**
     * Popup for switching the unit while the height dialog is open. isCM is set before setText, so
     * the text watcher reads the new text in the new unit. For example, typing 180 in centimetres
     * sets the height to 180, switching to inches shows "70.87", and the watcher turns that back
     * into ≈ 180.01 cm.
     */
    public void typeHeight(View view){
        PopupMenu popup = new PopupMenu(mainActivity, view, Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_height, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.cm:
                    typeHeight.setText(R.string.preferences_cm);
                    isCM = true;
                    try {
                        // A height of 0 leaves the typed text as it is.
                        if (person.getHeight() != 0)
                            customHeight.setText(String.format(Locale.US, "%.2f",
                                    person.getHeight()).replace(",", "."));
                    } catch (NumberFormatException e) {
                        customHeight.setText("");
                    }
                    break;
                case R.id.in:
                    typeHeight.setText(R.string.preferences_in);
                    isCM = false;
                    try {
                        if (person.getHeight() != 0)
                            customHeight.setText(String.format(Locale.US, "%.2f",
                                    person.getHeight() * INCHES).replace(",", "."));
                    } catch (NumberFormatException e) {
                        customHeight.setText("");
                    }
                    break;
            }

            return true;
        });
        popup.show();
    }

    /**
     * Colors each pressure value by band using the tension_0 to tension_5 circle drawables, with
     * primaryText on the middle bands and white text otherwise. For persons not marked diabetic,
     * systolic bands end at 79, 119, 129, 139 and 179, and diastolic bands at 59, 79, 89 and 119,
     * skipping tension_2. For diabetic persons each value has four bands, ending at 140 and 90.
     * e.g. 145/92 gives tension_4 twice in the first case and tension_5 twice in the second.
     * person must be non-null.
     */
    public void setPulseValues(int systolic, int diastolic){

        if (!person.diabetic) {
            pulseSystolic.setText(String.valueOf(systolic));

            if (systolic < 80) {
                pulseSystolic.setBackgroundResource(R.drawable.tension_0_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else if (systolic <= 119) {
                pulseSystolic.setBackgroundResource(R.drawable.tension_1_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else if (systolic <= 129) {
                pulseSystolic.setBackgroundResource(R.drawable.tension_2_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            } else if (systolic <= 139) {
                pulseSystolic.setBackgroundResource(R.drawable.tension_3_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            } else if (systolic <= 179) {
                pulseSystolic.setBackgroundResource(R.drawable.tension_4_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else {
                pulseSystolic.setBackgroundResource(R.drawable.tension_5_circle);
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            }

            pulseDiastolic.setText(String.valueOf(diastolic));

            if (diastolic < 60) {
                pulseDiastolic.setBackgroundResource(R.drawable.tension_0_circle);
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else if (diastolic <= 79) {
                pulseDiastolic.setBackgroundResource(R.drawable.tension_1_circle);
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else if (diastolic <= 89) {
                pulseDiastolic.setBackgroundResource(R.drawable.tension_3_circle);
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
            } else if (diastolic <= 119) {
                pulseDiastolic.setBackgroundResource(R.drawable.tension_4_circle);
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            } else {
                pulseDiastolic.setBackgroundResource(R.drawable.tension_5_circle);
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            }

        } else {
            pulseSystolic.setText(String.valueOf(systolic));

            if (systolic < 80) {
                pulseSystolic.setTextColor(Color.WHITE);
                pulseSystolic.setBackgroundResource(R.drawable.tension_0_circle);
            } else if (systolic <= 119) {
                pulseSystolic.setTextColor(Color.WHITE);
                pulseSystolic.setBackgroundResource(R.drawable.tension_1_circle);
            } else if (systolic <= 140) {
                pulseSystolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
                pulseSystolic.setBackgroundResource(R.drawable.tension_3_circle);
            } else {
                pulseSystolic.setTextColor(Color.WHITE);
                pulseSystolic.setBackgroundResource(R.drawable.tension_5_circle);
            }

            pulseDiastolic.setText(String.valueOf(diastolic));

            if (diastolic < 60) {
                pulseDiastolic.setTextColor(Color.WHITE);
                pulseDiastolic.setBackgroundResource(R.drawable.tension_0_circle);
            } else if (diastolic <= 79) {
                pulseDiastolic.setTextColor(Color.WHITE);
                pulseDiastolic.setBackgroundResource(R.drawable.tension_1_circle);
            } else if (diastolic <= 90) {
                pulseDiastolic.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
                pulseDiastolic.setBackgroundResource(R.drawable.tension_3_circle);
            } else {
                pulseDiastolic.setTextColor(Color.WHITE);
                pulseDiastolic.setBackgroundResource(R.drawable.tension_5_circle);
            }
        }

    }

    /**
     * The dialog is not cancelable, so only OK closes it; the OK handler does nothing beyond
     * closing.
     */
    public void dialogHelp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.chrono_help);
        builder.setView(R.layout.dialog_imc_help);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {

        });

        builder.create().show();
    }

    /**
     * The alert can only be closed with OK, which stores a next-alert time 20 days ahead;
     * onViewCreated skips the check until that time passes.
     */
    public void dialogAlertWeight(){

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_logout_title);
        builder.setMessage(String.format(getString(R.string.weight_imc_alert), person.getName().toUpperCase()));
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DAY_OF_MONTH, 20);
            Utils.setPreferencesLong(Constants.ALERT_WEIGHT_DATE, now.getTimeInMillis());
        });

        builder.create().show();
    }

    /**
     * Messages are shown as toasts through Utils.
     */
    @Override
    public void onMessage(int message) {
        Utils.makeToast(message);
    }

    /**
     * The presenter is told to stop before the view hierarchy is torn down.
     */
    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void showProgress(int progress) {
        progressDialog = Utils.showProgressDialog(getActivity(), progress);
    }

    /**
     * Clearing the field makes a second hide call do nothing.
     */
    @Override
    public void hideProgress() {
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Each prompt opens the next when tapped on or off its focal area: help icon, height button,
     * weight chart, IMC chart, then range spinner. Only the last step records the flag, so leaving
     * the chain earlier restarts it from the help icon the next time the view is created.
     */
    private void tapTarget(int target, int primary, int secondary){

        new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(target)
                .setPrimaryText(primary)
                .setSecondaryText(secondary)

                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(true)

                .setPromptFocal(new RectanglePromptFocal())
                .setBackgroundColour(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                .setPromptBackground(new RectanglePromptBackground())

                .setPrimaryTextTypeface(Typeface.createFromAsset(getActivity()
                        .getAssets(), "fonts/ApLetter_regular.ttf"))
                .setSecondaryTextTypeface(Typeface.createFromAsset(getActivity()
                        .getAssets(), "fonts/ApLetter_regular.ttf"))

                .setPromptStateChangeListener((prompt, state) -> {
                    // walk through the targets one after another
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                            || state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
                        if(target == R.id.infoIMC)
                            tapTarget(R.id.heightButton, R.string.target_weight_height_primary, R.string.target_weight_height_secondary);
                        else if(target == R.id.heightButton)
                            tapTarget(R.id.chart, R.string.target_weight_graph_pulse_primary, R.string.target_weight_graph_pulse_secondary);
                        else if(target == R.id.chart)
                            tapTarget(R.id.chartIMC, R.string.target_weight_graph_imc_primary, R.string.target_weight_graph_imc_secondary);
                        else if(target == R.id.chartIMC)
                            tapTarget(R.id.spinner, R.string.target_weight_range_primary, R.string.target_weight_range_secondary);
                        else if(target == R.id.spinner)
                            Utils.setTargetWeight(true);
                    }
                })
                .show();
    }

}
