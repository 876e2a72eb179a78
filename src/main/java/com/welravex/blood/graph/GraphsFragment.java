/*
 * Shows a person's stored readings as a scrollable line chart with five series, chosen by tabs in
 * the host activity: systolic, diastolic and pulse from blood records, radial pulse from chrono
 * records, and respiration. A spinner in the options menu, or a change of person, computes a start
 * date and asks the presenter for data; onData then caches the three lists and renders the series
 * for the current tab. TAB_SELECTED is shared state read by initChart, the limit lines, the x-axis
 * formatter and setData, so it must be set before those run. Tapping a point maps its x index back
 * to the cached record and fills one of three detail panels below the chart.
 */
package com.welravex.blood.graph;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.MarkerPulse;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Serves as the GraphView this fragment's presenter is built with, and as the activity's
 * PersonListener once onViewCreated registers it.
 */
public class GraphsFragment extends Fragment implements GraphView, MainActivity.PersonListener {

	private static final String TAG = "GraphsFragment";

	/**
	 * Index of the chosen tab, in the order the tabs are added in onViewCreated; it starts at 0,
	 * the first tab.
	 */
	private int TAB_SELECTED = 0;

	private LineChart chart;
	private TextView valueSelected;
	private TextView pulseSistolica;
	private TextView pulseDiastolica;
	private TextView pulse;
	private TextView weight;
	private TextView posture;
	private TextView location;
	private View cardComment;
	/**
	 * wrapperValue, wrapperPulseRadial and wrapperRespiration are the three detail panels, and
	 * every method that shows one of them hides the other two.
	 */
	private View wrapperValue;
	private TextView comment;
	private View cardCommentPulse;
	private View wrapperPulseRadial;
	private TextView commentPulse;
	private TextView pulseRadial;
	private View cardCommentRespiration;
	private View wrapperRespiration;
	private TextView commentRespiration;
	private TextView respiration;

	private GraphPresenterImpl presenter;
	private MainActivity mainActivity;
	private Person person;
	/**
	 * Start of the requested date range: the current time moved back by days, rebuilt on each
	 * spinner choice and each person change.
	 */
	private Calendar rangeInit;

	/**
	 * These lists hold the latest presenter results, so a tab switch can redraw without a new
	 * request and the x-axis formatter can turn an index back into a date. onData refills them in
	 * place, so the formatter lambda sees the new contents without being replaced.
	 */
	private ArrayList<Blood> bloods = new ArrayList<>();
	private ArrayList<Chrono> chronos = new ArrayList<>();
	private ArrayList<Respiration> respirations = new ArrayList<>();

	private ProgressDialog progressDialog;

	/**
	 * Index of the point last tapped on the chart; it stays -1 until a point is selected.
	 */
	private int positionSelected = -1;
	/**
	 * Length of the current range in days, kept so onPersonChange can rebuild rangeInit with the
	 * same span; 15 matches spinner position 0.
	 */
	private int days = 15;

	public static GraphsFragment newInstance() {
		GraphsFragment fragment = new GraphsFragment();
		// Retaining the instance keeps the cached lists, days and TAB_SELECTED across a
		// configuration change. The options-menu flag is what makes onCreateOptionsMenu run and
		// build the range spinner.
		fragment.setRetainInstance(true);
		fragment.setHasOptionsMenu(true);
		return fragment;
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_graphs, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cast assumes the host is MainActivity; the tab bar, the person and the listener slot
		// all come from it.
		mainActivity = (MainActivity)getActivity();

		// Create Tabs
		TabLayout tabLayout = mainActivity.findViewById(R.id.tabs);
		tabLayout.setVisibility(View.VISIBLE);
		// The tab bar belongs to the activity, so old tabs are removed first; without this, each
		// newly created view would append another five tabs.
		tabLayout.removeAllTabs();
		// The order of these addTab calls fixes the TAB_SELECTED numbers used everywhere:
		// positions 0 to 4 are systolic, diastolic, pulse, radial pulse and respiration.
		tabLayout.addTab(tabLayout.newTab().setText(R.string.graph_sistolica));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.graph_diastolica));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.graph_pulse));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.graph_pulse_radial));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.graph_respiration));
		Utils.applyFontedTab(getActivity(), tabLayout);
		FirebaseManager.shared.analytics(Constants.EVENT_GRAPH);

		// Init members
		chart = view.findViewById(R.id.chart);
		valueSelected = view.findViewById(R.id.valueSelected);
		pulseSistolica = view.findViewById(R.id.pulseSistolica);
		pulseDiastolica = view.findViewById(R.id.pulseDiastolica);
		pulse = view.findViewById(R.id.pulse);
		weight = view.findViewById(R.id.weight);
		posture = view.findViewById(R.id.posture);
		location = view.findViewById(R.id.location);
		cardComment = view.findViewById(R.id.cardComment);
		wrapperValue = view.findViewById(R.id.wrapperValue);
		comment = view.findViewById(R.id.comment);
		cardCommentPulse = view.findViewById(R.id.cardCommentPulse);
		wrapperPulseRadial = view.findViewById(R.id.wrapperPulse);
		commentPulse = view.findViewById(R.id.commentPulse);
		pulseRadial = view.findViewById(R.id.pulseRadial);
		cardCommentRespiration = view.findViewById(R.id.cardCommentRespiration);
		wrapperRespiration = view.findViewById(R.id.wrapperRespiration);
		commentRespiration = view.findViewById(R.id.commentRespiration);
		respiration = view.findViewById(R.id.respiration);
		// Registers for onPersonChange, which reloads the data for the newly chosen person.
		mainActivity.personListener = this;
		person = mainActivity.getPerson();
		// Created after the widgets are bound, because the GraphView methods below (onData,
		// onMessage and the progress methods) write to those widgets.
		presenter = new GraphPresenterImpl(this);

		// Init Chart
		if (isAdded()) {
			initChart();
		}

		// The guided prompts run on every view creation until the chain in tapTarget stores the
		// shown flag at its last step.
		if (!Utils.isTargetGraphShowed()) {
			tapTarget(R.id.tabs, R.string.target_graph_tabs_primary,
					R.string.target_graph_tabs_secondary);
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Every case follows the same order. It sets TAB_SELECTED first, because initChart
				// and the render methods branch on it. It then clears the chart, rebuilds the axes
				// and limit lines, and redraws from the cached list. Last, it hides the detail
				// panels, because any earlier selection belonged to another series.
				switch (tab.getPosition()) {
					case 0:
						TAB_SELECTED = 0;
						chart.clear();
						if (isAdded()) {
							initChart();
							setData(bloods);
							wrapperValue.setVisibility(View.INVISIBLE);
							wrapperRespiration.setVisibility(View.INVISIBLE);
							wrapperPulseRadial.setVisibility(View.INVISIBLE);
							valueSelected.setText("");
						}
						break;
					case 1:
						TAB_SELECTED = 1;
						chart.clear();
						if (isAdded()) {
							initChart();
							setData(bloods);
							wrapperValue.setVisibility(View.INVISIBLE);
							wrapperRespiration.setVisibility(View.INVISIBLE);
							wrapperPulseRadial.setVisibility(View.INVISIBLE);
							valueSelected.setText("");
						}
						break;
					case 2:
						TAB_SELECTED = 2;
						chart.clear();
						if (isAdded()) {
							initChart();
							setData(bloods);
							wrapperValue.setVisibility(View.INVISIBLE);
							wrapperRespiration.setVisibility(View.INVISIBLE);
							wrapperPulseRadial.setVisibility(View.INVISIBLE);
							valueSelected.setText("");
						}
						break;
					case 3:
						TAB_SELECTED = 3;
						chart.clear();
						if (isAdded()) {
							initChart();
							// The radial pulse tab draws from the chrono list, and the respiration
							// tab below draws from the respiration list, not from the blood
							// records.
							setChronos(chronos);
							wrapperValue.setVisibility(View.INVISIBLE);
							wrapperRespiration.setVisibility(View.INVISIBLE);
							wrapperPulseRadial.setVisibility(View.INVISIBLE);
							valueSelected.setText("");
						}
						break;
					case 4:
						TAB_SELECTED = 4;
						chart.clear();
						if (isAdded()) {
							initChart();
							setRespirations(respirations);
							wrapperValue.setVisibility(View.INVISIBLE);
							wrapperRespiration.setVisibility(View.INVISIBLE);
							wrapperPulseRadial.setVisibility(View.INVISIBLE);
							valueSelected.setText("");
						}
						break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_graphs, menu);

		// The spinner is the action view of the menu item, so it exists only after the menu has
		// been inflated.
		Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.spinner));
		String[] items = getResources().getStringArray(R.array.filter_days_graphs);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_item,
				items);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		// Android reports a spinner's initial selection as well, so this listener also runs once
		// the menu is built and starts the first load with the 15-day range.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {

				// Each choice moves the current time back by the chosen number of days; for
				// position 2 the start becomes now minus 60 days and days becomes 60. A position
				// outside 0 to 4 leaves rangeInit at now and days unchanged.
				rangeInit = Calendar.getInstance();
				switch (position) {
					case 0: // 15 days
						rangeInit.add(Calendar.DATE, -15);
						days = 15;
						break;
					case 1: // 30 days
						rangeInit.add(Calendar.DATE, -30);
						days = 30;
						break;
					case 2: // 60 days
						rangeInit.add(Calendar.DATE, -60);
						days = 60;
						break;
					case 3: // 183 days
						rangeInit.add(Calendar.DATE, -183);
						days = 183;
						break;
					case 4: // 365 days
						rangeInit.add(Calendar.DATE, -365);
						days = 365;
						break;
				}

				// Without a person id no request is made; the presenter is asked to report a load
				// error instead.
				if (person != null && person.getUuid() != null) {
					presenter.onData(rangeInit, person.getUuid());
				} else {
					presenter.onMessage(R.string.message_error_load_data);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	// Init Graph
	private void initChart() {
		// Only horizontal dragging is allowed and scaling is off, so the user pans through the
		// series at a fixed zoom.
		chart.setDrawGridBackground(false);
		chart.setTouchEnabled(true);
		chart.setDragYEnabled(false);
		chart.setDragXEnabled(true);
		chart.setScaleEnabled(false);
		chart.setDrawBorders(false);
		chart.getDescription().setEnabled(false);
		chart.setPinchZoom(false);
		// initChart runs on every tab switch, so old limit lines are removed before the per-tab
		// ones are added; otherwise lines from earlier tabs would stack up.
		chart.getAxisLeft().removeAllLimitLines();

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTextSize(10f);
		// Tabs 0 to 3 get the two dashed reference lines; respiration, tab 4, has none.
		if (TAB_SELECTED == 0 || TAB_SELECTED == 1 || TAB_SELECTED == 2 || TAB_SELECTED == 3) {
			leftAxis.addLimitLine(getLimitTop());
			leftAxis.addLimitLine(getLimitBottom());
		}

		leftAxis.setDrawGridLines(false);
		leftAxis.setEnabled(true);
		// With the y labels and the axis line hidden, the labels of the limit lines are the only
		// vertical reference.
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawAxisLine(false);
		chart.getAxisRight().setEnabled(false);

		// Fixed ranges keep the reference lines in view: systolic 50 to 190 around 80 and 140,
		// diastolic 30 to 130 around 60 and 90, and both pulse tabs 20 to 140 around 60 and 100.
		// Respiration falls back to an automatic range.
		if (TAB_SELECTED == 0) {
			leftAxis.setAxisMinimum(50);
			leftAxis.setAxisMaximum(190);
		} else if (TAB_SELECTED == 1) {
			leftAxis.setAxisMinimum(30);
			leftAxis.setAxisMaximum(130);
		} else if (TAB_SELECTED == 2 || TAB_SELECTED == 3) {
			leftAxis.setAxisMinimum(20);
			leftAxis.setAxisMaximum(140);
		} else {
			leftAxis.resetAxisMaximum();
			leftAxis.resetAxisMinimum();
		}

		XAxis xAxis = chart.getXAxis();
		xAxis.setTextSize(9f);
		xAxis.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
				"fonts/ApLetter_regular.ttf"));
		xAxis.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawLimitLinesBehindData(true);
		// Padding at both ends and a granularity of 1 give one label per entry, since each x value
		// is a list position rather than a time.
		xAxis.setSpaceMin(0.2f);
		xAxis.setSpaceMax(0.2f);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setGranularity(1f);
		xAxis.setGranularityEnabled(true);
		if (isAdded()) {
			// The formatter turns an x index into the date of that record in the list for the
			// current tab; on tab 0, x 3 formats bloods.get(3).getDate(). It reads the fields when
			// drawing, so later refills are picked up. An index outside the list throws and gets
			// an empty label instead of breaking the draw.
			xAxis.setValueFormatter((value, axis) -> {
						try {
							Calendar calendar = Calendar.getInstance();
							if (TAB_SELECTED == 0 || TAB_SELECTED == 1 || TAB_SELECTED == 2) {
								calendar.setTimeInMillis(bloods.get((int) value).getDate());
							} else if (TAB_SELECTED == 3) {
								calendar.setTimeInMillis(chronos.get((int) value).getDate());
							} else if (TAB_SELECTED == 4) {
								calendar.setTimeInMillis(respirations.get((int) value).getDate());
							}
							return Utils.getGraphDateText(calendar);
						} catch (IndexOutOfBoundsException | IllegalStateException e) {
							Log.e(TAG, "getFormattedValue: " + e.getMessage());
							return "";
						}
					}
			);
		}

		// The placeholder text is drawn whenever the chart has no data, for example right after
		// clear().
		chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
		chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
		chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
				"fonts/ApLetter_regular.ttf"));
		chart.invalidate();
	}

	// Fill the chart with the blood values of the selected tab
	private void setData(final List<Blood> values) {
		// Clearing first removes the previous series, so a null or empty list leaves only the
		// placeholder.
		chart.clear();
		chart.invalidate();

		// Has data?
		if (values != null && !values.isEmpty()) {

			ArrayList<Entry> sistolicaEntries = new ArrayList<>();
			ArrayList<Entry> diastolicaEntries = new ArrayList<>();
			ArrayList<Entry> pulseEntries = new ArrayList<>();

			List<Integer> colorsSistolica = new ArrayList<>();
			List<Integer> colorsDiastolica = new ArrayList<>();

			// Set data
			int i = 0;
			// For diabetic people the bands are fewer and wider, and anything above the widest
			// band goes straight to the top colour.
			if (!person.diabetic) {
				for (Blood data : values) {
					if (TAB_SELECTED == 0) {
						sistolicaEntries.add(new Entry(i, data.getSistolica()));
						// Every value matches one band, as in the detail panel, so the colour list
						// stays as long as the entry list: the chart library takes colours by
						// index.
						if (data.getSistolica() < 80) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_0));
						}
						else if (data.getSistolica() >= 80 && data.getSistolica() <= 119) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_1));
						}
						else if (data.getSistolica() >= 120 && data.getSistolica() <= 129) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_2));
						}
						else if (data.getSistolica() >= 130 && data.getSistolica() <= 139) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_3));
						}
						else if (data.getSistolica() >= 140 && data.getSistolica() <= 179) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_4));
						}
						else if (data.getSistolica() >= 180) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_5));
						}
					} else if (TAB_SELECTED == 1) {
						diastolicaEntries.add(new Entry(i, data.getDiastolica()));
						// The diastolic bands skip tension_2, so 80 to 89 shares its colour with
						// systolic 130 to 139.
						if (data.getDiastolica() < 60) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_0));
						}
						else if (data.getDiastolica() >= 60 && data.getDiastolica() <= 79) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_1));
						}
						else if (data.getDiastolica() >= 80 && data.getDiastolica() <= 89) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_3));
						}
						else if (data.getDiastolica() >= 90 && data.getDiastolica() <= 119) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_4));
						}
						else if (data.getDiastolica() >= 120) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_5));
						}
					} else if (TAB_SELECTED == 2) {
						// Pulse entries get no colour list; getLinePulse draws them in one fixed
						// colour.
						pulseEntries.add(new Entry(i, data.getPulse()));
					}

					// Incremented once per record, so x stays equal to the list index.
					i++;
				}
			} else {
				for (Blood data : values) {
					if (TAB_SELECTED == 0) {
						sistolicaEntries.add(new Entry(i, data.getSistolica()));
						if (data.getSistolica() < 80) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_0));
						}
						else if (data.getSistolica() >= 80 && data.getSistolica() <= 119) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_1));
						}
						else if (data.getSistolica() >= 120 && data.getSistolica() <= 140) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_2));
						}
						else if (data.getSistolica() > 140) {
							colorsSistolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_5));
						}
					} else if (TAB_SELECTED == 1) {
						diastolicaEntries.add(new Entry(i, data.getDiastolica()));
						if (data.getDiastolica() < 60) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_0));
						}
						else if (data.getDiastolica() >= 60 && data.getDiastolica() <= 79) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_1));
						}
						else if (data.getDiastolica() >= 80 && data.getDiastolica() <= 90) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_2));
						}
						else if (data.getDiastolica() > 90) {
							colorsDiastolica.add(ContextCompat.getColor(mainActivity,
									R.color.tension_5));
						}
					} else if (TAB_SELECTED == 2) {
						pulseEntries.add(new Entry(i, data.getPulse()));
					}

					i++;
				}
			}

			// Tabs 0 and 1 share the tension marker. Any other tab that reaches this method, in
			// practice tab 2, draws the pulse set with the pulse marker.
			LineData data;
			if (TAB_SELECTED == 0) {
				data = new LineData(getLineSistolica(sistolicaEntries, colorsSistolica));
				data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
				chart.setMarker(new MarkerTension(mainActivity, R.layout.marker_graph));
			} else if (TAB_SELECTED == 1) {
				data = new LineData(getLineDiastolica(diastolicaEntries, colorsDiastolica));
				data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
				chart.setMarker(new MarkerTension(mainActivity, R.layout.marker_graph));
			} else {
				data = new LineData(getLinePulse(pulseEntries));
				data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
				chart.setMarker(new MarkerPulse(mainActivity, R.layout.marker_graph));
			}

			data.setValueTextSize(11f);
			// Point values are not drawn on the line; the formatter below would cut them to an
			// integer, so 72.9 reads as 72.
			data.setDrawValues(false);
			data.setValueTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
						return "" + (int) value;
					}
			);
			chart.setData(data);
			chart.getLegend().setEnabled(false);
			chart.getDescription().setEnabled(false);

			// Set Listener when data selected
			chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry e, Highlight h) {
					// The highlight's x is the index set in the loop above, so it selects the same
					// record: x 4.0 gives values.get(4).
					positionSelected = (int) h.getX();
					Blood blood = values.get(positionSelected);

					// If any of the three readings is zero, the panel is hidden instead of shown.
					if (blood.getDiastolica() != 0 && blood.getSistolica() != 0 && blood.getPulse() != 0) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(blood.getDate());
						valueSelected.setText(Utils.getGraphValueSelectText(calendar));
						// This resolves to the single-record overload, which fills the blood
						// detail panel, not to the list method it is called from.
						setData(blood);
						wrapperValue.setVisibility(View.VISIBLE);
					} else {
						valueSelected.setText("");
						wrapperValue.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onNothingSelected() {}
			});
			// At most 15 points are visible at once, and moving to x equal to the list size
			// scrolls to the end so the last entries in the list show first. These calls act on
			// the data set just loaded, so they come after chart.setData.
			chart.setVisibleXRangeMaximum(15);
			chart.moveViewToX(values.size());
			chart.notifyDataSetChanged();
			chart.invalidate();
		} else {
			// A null or empty list leaves the chart cleared, so only the placeholder text is
			// drawn.
			chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
			chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			chart.invalidate();
		}
	}

	// Fill the chart with the radial pulse values
	private void setChronos(final List<Chrono> values) {
		chart.clear();
		chart.invalidate();

		// Has data?
		if (values != null && !values.isEmpty()) {
			ArrayList<Entry> pulseEntries = new ArrayList<>();

			int i = 0;
			// Chrono records become entries in list order, with x equal to the index, which
			// matches the lookup in the listener below.
			for (Chrono data : values) {
				pulseEntries.add(new Entry(i, data.getPulse()));
				i++;
			}

			LineData data = new LineData(getLinePulseRadial(pulseEntries));
			data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			// Radial pulse reuses the pulse marker, and respiration does the same further down.
			chart.setMarker(new MarkerPulse(mainActivity, R.layout.marker_graph));

			data.setValueTextSize(11f);
			data.setDrawValues(false);
			data.setValueTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) ->
						"" + (int) value
			);
			chart.setData(data);
			chart.getLegend().setEnabled(false);
			chart.getDescription().setEnabled(false);

			// Set Listener when data selected
			chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry e, Highlight h) {
					positionSelected = (int) h.getX();
					Chrono chrono = values.get(positionSelected);

					// A zero pulse hides the radial pulse panel rather than showing an empty
					// reading.
					if (chrono.getPulse() != 0) {

						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(chrono.date);
						valueSelected.setText(Utils.getGraphValueSelectText(calendar));
						setPulse(chrono);
						wrapperPulseRadial.setVisibility(View.VISIBLE);
					} else {
						valueSelected.setText("");
						wrapperPulseRadial.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onNothingSelected() {}
			});
			chart.setVisibleXRangeMaximum(15);
			chart.moveViewToX(values.size());
			chart.notifyDataSetChanged();
			chart.invalidate();
		} else {
			chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
			chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			chart.invalidate();
		}
	}

	// Fill the chart with the respiration values
	private void setRespirations(final List<Respiration> values) {
		chart.clear();
		chart.invalidate();

		// Has data?
		if (values != null && !values.isEmpty()) {
			ArrayList<Entry> respirationEntries = new ArrayList<>();

			int i = 0;
			for (Respiration data : values) {
				respirationEntries.add(new Entry(i, data.getRespiration()));
				i++;
			}

			LineData data = new LineData(getLineRespiration(respirationEntries));
			data.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			chart.setMarker(new MarkerPulse(mainActivity, R.layout.marker_graph));

			data.setValueTextSize(11f);
			data.setDrawValues(false);
			data.setValueTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) ->
						"" + (int) value
			);
			chart.setData(data);
			chart.getLegend().setEnabled(false);
			chart.getDescription().setEnabled(false);

			// Set Listener when data selected
			chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry e, Highlight h) {
					positionSelected = (int) h.getX();
					Respiration respiration = values.get(positionSelected);

					// A zero respiration value hides its panel, the same way a zero pulse does in
					// setChronos.
					if (respiration.getRespiration() != 0) {

						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(respiration.getDate());
						valueSelected.setText(Utils.getGraphValueSelectText(calendar));
						setRespiration(respiration);
						wrapperRespiration.setVisibility(View.VISIBLE);
					} else {
						valueSelected.setText("");
						wrapperRespiration.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onNothingSelected() {}
			});
			chart.setVisibleXRangeMaximum(15);
			chart.moveViewToX(values.size());
			chart.notifyDataSetChanged();
			chart.invalidate();
		} else {
			chart.setNoDataText(getString(R.string.graph_empty).toUpperCase());
			chart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			chart.setNoDataTextTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
					"fonts/ApLetter_regular.ttf"));
			chart.invalidate();
		}
	}

	// Configurate Limit top line
	public LimitLine getLimitTop() {

		// The else branch covers tabs 2 and 3, so both pulse series share the line at 100. The
		// number passed to getString fills the label, and it matches the value the line is drawn
		// at in each branch.
		LimitLine limitLine;
		if (TAB_SELECTED == 0) {
			limitLine = new LimitLine(140f,
					getString(R.string.graph_hypertension, 140));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
		} else if (TAB_SELECTED == 1) {
			limitLine = new LimitLine(90f,
					getString(R.string.graph_hypertension, 90));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
		} else {
			limitLine = new LimitLine(100f,
					getString(R.string.graph_pulse_high, 100));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
		}

		limitLine.setLineColor(Color.RED);
		limitLine.setLineWidth(1f);
		// Dashes 20 units long with gaps of 10, starting at phase 0.
		limitLine.enableDashedLine(20f, 10f, 0f);
		limitLine.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
				"fonts/ApLetter_regular.ttf"));
		limitLine.setTextSize(10f);
		limitLine.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));

		return limitLine;
	}

	// Configurate Limit bottom line
	public LimitLine getLimitBottom() {

		// Bottom lines sit at 80 for systolic, at 60 for diastolic, and at 60 for both pulse tabs
		// through the else branch.
		LimitLine limitLine;
		if (TAB_SELECTED == 0) {
			limitLine = new LimitLine(80f,
					getString(R.string.graph_hypotension, 80));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
		} else if (TAB_SELECTED == 1) {
			limitLine = new LimitLine(60f,
					getString(R.string.graph_hypotension, 60));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
		} else {
			limitLine = new LimitLine(60f,
					getString(R.string.graph_pulse_low, 60));
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
		}

		limitLine.setLineColor(Color.RED);
		limitLine.setLineWidth(1f);
		limitLine.enableDashedLine(20f, 10f, 0f);
		limitLine.setTextSize(10f);
		limitLine.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(),
				"fonts/ApLetter_regular.ttf"));
		limitLine.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));

		return limitLine;
	}

	// Get LineDataSet
	public LineDataSet getLineSistolica(ArrayList<Entry> value, List<Integer> colors) {
		// The chart takes segment and circle colours by index from colors. An empty list cannot
		// colour anything, so the set falls back to dark grey and a toast reports the colour
		// error.
		LineDataSet set = new LineDataSet(value, getString(R.string.register_pulse_sistolica));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setLineWidth(2f);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setHighLightColor(Color.BLACK);
		set.setDrawCircleHole(false);
		if (!colors.isEmpty()) {
			set.setColors(colors);
			set.setCircleColors(colors);
		} else {
			set.setColor(Color.DKGRAY);
			set.setCircleColors(Color.DKGRAY);
			Utils.makeToast(R.string.message_error_color_graph);
		}

		return set;
	}

	// Get LineDataSet
	public LineDataSet getLinePulse(ArrayList<Entry> value) {
		// The pulse, radial pulse and respiration sets differ only in label and colour resource;
		// their line width of 2.5 is thicker than the 2 of the banded tension sets.
		LineDataSet set = new LineDataSet(value, getString(R.string.graph_pulse));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(ContextCompat.getColor(mainActivity, R.color.pulse));
		set.setCircleColor(ContextCompat.getColor(mainActivity, R.color.pulse));
		set.setLineWidth(2.5f);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setFillColor(ContextCompat.getColor(mainActivity, R.color.pulse));
		set.setHighLightColor(Color.BLACK);
		set.setDrawCircleHole(false);

		return set;
	}

	// Get LineDataSet
	public LineDataSet getLinePulseRadial(ArrayList<Entry> value) {
		LineDataSet set = new LineDataSet(value, getString(R.string.graph_pulse_radial));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(ContextCompat.getColor(mainActivity, R.color.pulse_radial));
		set.setCircleColor(ContextCompat.getColor(mainActivity, R.color.pulse_radial));
		set.setLineWidth(2.5f);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setFillColor(ContextCompat.getColor(mainActivity, R.color.pulse_radial));
		set.setHighLightColor(Color.BLACK);
		set.setDrawCircleHole(false);

		return set;
	}

	// Get LineDataSet
	public LineDataSet getLineRespiration(ArrayList<Entry> value) {
		LineDataSet set = new LineDataSet(value, getString(R.string.graph_respiration));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(ContextCompat.getColor(mainActivity, R.color.respiration));
		set.setCircleColor(ContextCompat.getColor(mainActivity, R.color.respiration));
		set.setLineWidth(2.5f);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setFillColor(ContextCompat.getColor(mainActivity, R.color.respiration));
		set.setHighLightColor(Color.BLACK);
		set.setDrawCircleHole(false);

		return set;
	}

	// Get LineDataSet
	public LineDataSet getLineDiastolica(ArrayList<Entry> value, List<Integer> colors) {
		LineDataSet set = new LineDataSet(value, getString(R.string.register_pulse_diastolica));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setLineWidth(2f);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setDrawCircleHole(false);
		set.setHighLightColor(Color.BLACK);
		if (!colors.isEmpty()) {
			set.setColors(colors);
			set.setCircleColors(colors);
		} else {
			set.setColor(Color.DKGRAY);
			set.setCircleColors(Color.DKGRAY);
			Utils.makeToast(R.string.message_error_color_graph);
		}

		return set;
	}

	// Update details values with information of a respective Data
	public void setData(Blood data) {

		// For non-diabetic people the band limits match the colour lists built in setData for the
		// chart. A coloured circle goes behind each number: tension_2 and tension_3 get the
		// primary text colour and the rest get white.
		if (!person.diabetic) {
			pulseSistolica.setText(String.valueOf(data.getSistolica()));
			if (data.getSistolica() < 80) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
				pulseSistolica.setTextColor(Color.WHITE);
			} else if (data.getSistolica() >= 80 && data.getSistolica() <= 119) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
				pulseSistolica.setTextColor(Color.WHITE);
			} else if (data.getSistolica() >= 120 && data.getSistolica() <= 129) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_2_circle);
				pulseSistolica.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			} else if (data.getSistolica() >= 130 && data.getSistolica() <= 139) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_3_circle);
				pulseSistolica.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			} else if (data.getSistolica() >= 140 && data.getSistolica() <= 179) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_4_circle);
				pulseSistolica.setTextColor(Color.WHITE);
			} else if (data.getSistolica() >= 180) {
				pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
				pulseSistolica.setTextColor(Color.WHITE);
			}
			pulseDiastolica.setText(String.valueOf(data.getDiastolica()));
			if (data.getDiastolica() < 60) {
				pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
				pulseDiastolica.setTextColor(Color.WHITE);
			} else if (data.getDiastolica() >= 60 && data.getDiastolica() <= 79) {
				pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
				pulseDiastolica.setTextColor(Color.WHITE);
			} else if (data.getDiastolica() >= 80 && data.getDiastolica() <= 89) {
				pulseDiastolica.setBackgroundResource(R.drawable.tension_3_circle);
				pulseDiastolica.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
			} else if (data.getDiastolica() >= 90 && data.getDiastolica() <= 119) {
				pulseDiastolica.setBackgroundResource(R.drawable.tension_4_circle);
				pulseDiastolica.setTextColor(Color.WHITE);
			} else if (data.getDiastolica() >= 120) {
				pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
				pulseDiastolica.setTextColor(Color.WHITE);
			}
		} else {
			pulseSistolica.setText(String.valueOf(data.getSistolica()));
			// The diabetic branches test only the upper bound, because earlier branches already
			// exclude lower values: 125 fails both < 80 and <= 119, then passes <= 140.
			if (data.getSistolica() < 80) {
				pulseSistolica.setTextColor(Color.WHITE);
				pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
			} else if (data.getSistolica() <= 119) {
				pulseSistolica.setTextColor(Color.WHITE);
				pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
			} else if (data.getSistolica() <= 140) {
				pulseSistolica.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
				pulseSistolica.setBackgroundResource(R.drawable.tension_3_circle);
			} else {
				pulseSistolica.setTextColor(Color.WHITE);
				pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
			}
			pulseDiastolica.setText(String.valueOf(data.getDiastolica()));
			if (data.getDiastolica() < 60) {
				pulseDiastolica.setTextColor(Color.WHITE);
				pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
			} else if (data.getDiastolica() <= 79) {
				pulseDiastolica.setTextColor(Color.WHITE);
				pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
			} else if (data.getDiastolica() <= 90) {
				pulseDiastolica.setTextColor(ContextCompat.getColor(mainActivity, R.color.primaryText));
				pulseDiastolica.setBackgroundResource(R.drawable.tension_3_circle);
			} else {
				pulseDiastolica.setTextColor(Color.WHITE);
				pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
			}
		}

		// Locale.US keeps the number formatting independent of the device language.
		pulse.setText(String.format(Locale.US, getString(R.string.register_weight_item),
				data.getPulse(), "Bmp"));
		// A typeWeight of 1 means kilograms. Any other value is converted to pounds, as the other
		// readers of the stored kilograms do.
		if (data.getTypeWeight() == Constants.KG) {
			weight.setText(String.format(Locale.US,
					getString(R.string.register_weight_item_double), data.getWeight(), "Kg"));
		} else {
			// Example: a stored 70 is shown as 70 × 2.20462 = 154.3234, to whatever precision the
			// format string sets, with the Lb unit.
			weight.setText(String.format(Locale.US,
					getString(R.string.register_weight_item_double), data.getWeight() * 2.20462, "Lb"));
		}
		if (data.getComment() != null && !data.getComment().isEmpty()) {
			comment.setText(data.getComment());
			cardComment.setVisibility(View.VISIBLE);
		} else {
			cardComment.setVisibility(View.GONE);
		}

		// A posture or location code matching no case leaves the previous text, which may belong
		// to an earlier selection.
		switch (data.getPosture()) {
			case Constants.POSTURE_VERTICAL:
				posture.setText(R.string.register_vertical);
				break;
			case Constants.POSTURE_HORIZONTAL:
				posture.setText(R.string.register_horizontal);
				break;
			case Constants.POSTURE_SIT:
				posture.setText(R.string.register_sit);
				break;
		}

		switch (data.getLocation()) {
			case Constants.LOCATION_ARM_LEFT:
				location.setText(R.string.arm_left);
				break;
			case Constants.LOCATION_ARM_RIGHT:
				location.setText(R.string.arm_right);
				break;
			case Constants.LOCATION_DOLL_LEFT:
				location.setText(R.string.doll_left);
				break;
			case Constants.LOCATION_DOLL_RIGHT:
				location.setText(R.string.doll_right);
				break;
		}

		// The blood panel is shown and the other two are removed from the layout with GONE, while
		// the tab and data handlers use INVISIBLE, which keeps their space.
		wrapperValue.setVisibility(View.VISIBLE);
		wrapperRespiration.setVisibility(View.GONE);
		wrapperPulseRadial.setVisibility(View.GONE);
	}

	// Update details values with information of a respective Data
	public void setPulse(Chrono data) {
		// Unlike the pulse line in setData(Blood), this format call uses the device's default
		// locale.
		pulseRadial.setText(String.format(getString(R.string.register_weight_item),
				data.getPulse(), "Bmp"));
		if (data.getComment() != null && !data.getComment().isEmpty()) {
			commentPulse.setText(data.getComment());
			cardCommentPulse.setVisibility(View.VISIBLE);
		} else {
			cardCommentPulse.setVisibility(View.GONE);
		}

		// Only the radial pulse panel stays visible; the other two are hidden but keep their
		// space.
		wrapperValue.setVisibility(View.INVISIBLE);
		wrapperRespiration.setVisibility(View.INVISIBLE);
		wrapperPulseRadial.setVisibility(View.VISIBLE);
	}

	// Update details values with information of a respective Data
	public void setRespiration(Respiration data) {
		respiration.setText(String.valueOf(data.getRespiration()));
		if (data.getComment() != null && !data.getComment().isEmpty()) {
			commentRespiration.setText(data.getComment());
			cardCommentRespiration.setVisibility(View.VISIBLE);
		} else {
			cardCommentRespiration.setVisibility(View.GONE);
		}

		wrapperValue.setVisibility(View.INVISIBLE);
		wrapperRespiration.setVisibility(View.VISIBLE);
		wrapperPulseRadial.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPersonChange() {
		// Runs only while attached, because it touches the chart and the panels. It reloads the
		// data for the newly chosen person with the current days span, and it empties the chart
		// and hides the panels until onData arrives.
		if(isAdded()) {
			person = mainActivity.getPerson();
			rangeInit = Calendar.getInstance();
			rangeInit.add(Calendar.DATE, -days);
			// Setting null data shows the placeholder while the request is pending.
			chart.setData(null);
			presenter.onData(rangeInit, person.getUuid());
			wrapperValue.setVisibility(View.INVISIBLE);
			wrapperRespiration.setVisibility(View.INVISIBLE);
			wrapperPulseRadial.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onData(ArrayList<Blood> bloodList, ArrayList<Chrono> chronoList, ArrayList<Respiration> respirationList) {
		// The cached lists are refilled in place rather than replaced, so tab switches and the
		// axis formatter read the new records; addAll throws if any of the three arguments is
		// null.
		bloods.clear();
		chronos.clear();
		respirations.clear();
		bloods.addAll(bloodList);
		chronos.addAll(chronoList);
		respirations.addAll(respirationList);
		// fitScreen resets any pan or zoom left from the previous data.
		chart.fitScreen();
		if (isAdded()) {
			// Tabs 0 to 2 share the blood list, tab 3 uses the chrono list, and tab 4 the
			// respiration list.
			if (TAB_SELECTED == 0 || TAB_SELECTED == 1 || TAB_SELECTED == 2) {
				setData(bloodList);
			} else if (TAB_SELECTED == 3) {
				setChronos(chronoList);
			} else {
				setRespirations(respirationList);
			}
		}

		// An earlier selection no longer matches the new lists, so the date line and all detail
		// panels are cleared.
		valueSelected.setText("");
		wrapperValue.setVisibility(View.INVISIBLE);
		wrapperRespiration.setVisibility(View.INVISIBLE);
		wrapperPulseRadial.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMessage(int msg) {
		Utils.makeToast(msg);
	}

	@Override
	public void onDestroyView() {
		// The presenter is notified before the superclass tears down the view.
		presenter.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void hideProgress() {
		// Clearing the reference after dismissing makes a second call do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void showProgress(int msg) {
		progressDialog = Utils.showProgressDialog(getActivity(), msg);
	}

	/**
	 * Shows one guided prompt and, when its focal area or the space around it is pressed, chains
	 * to the next: tabs, then chart, then spinner. Only pressing the spinner prompt stores the
	 * flag, so a chain left partway runs again the next time the view is created.
	 */
	private void tapTarget(int target, int primary, int secondary) {
		new MaterialTapTargetPrompt.Builder(getActivity())
				.setTarget(target)
				.setPrimaryText(primary)
				.setSecondaryText(secondary)
				.setCaptureTouchEventOutsidePrompt(true)
				.setCaptureTouchEventOnFocal(true)
				.setPromptFocal(new RectanglePromptFocal())
				.setBackgroundColour(ContextCompat.getColor(getActivity(), R.color.colorAccent))
				.setPromptBackground(new RectanglePromptBackground())
				.setPrimaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(),
						"fonts/ApLetter_regular.ttf"))
				.setSecondaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(),
						"fonts/ApLetter_regular.ttf"))
				.setPromptStateChangeListener((prompt, state) -> {
					if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED ||
							state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
						if (target == R.id.tabs) {
							tapTarget(R.id.chart, R.string.target_graph_value_primary,
									R.string.target_graph_value_secondary);
						} else if (target == R.id.chart) {
							tapTarget(R.id.spinner, R.string.target_graph_range_primary,
									R.string.target_graph_range_secondary);
						} else if (target == R.id.spinner) {
							// onViewCreated checks this flag to skip the prompts on later visits.
							Utils.setTargetGraph(true);
						}
					}

				}).show();
	}
}
