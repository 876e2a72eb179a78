/*
 * Loads one user's blood, chrono and respiration records from ObjectBox for the graph screen and
 * passes them to a GraphView. onData runs a Tasking job that shows progress, runs three
 * date-ranged queries, then delivers the results and hides progress. onDestroy clears the view,
 * and every view call checks it first, so results that arrive after destruction are dropped.
 */
package com.welravex.blood.graph;

import com.welravex.blood.R;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Tasking;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphPresenterImpl implements GraphPresenter {
    GraphPresenterImpl(GraphView graphView) {
        this.graphView = graphView;
    }

    private GraphView graphView;

    @Override
    public void onMessage(int stringResource) {
        if (graphView != null) graphView.onMessage(stringResource);
    }

    @Override
    public void onData(final Calendar calendar, final String uuid) {
        Tasking.newInstance(new Tasking.AsyncTaskResult() {
            // These lists are filled in doInBackground and read in onPostExecute, so they live on
            // the job object rather than as locals.
            ArrayList<Blood> bloods = new ArrayList<>();
            ArrayList<Chrono> chronos = new ArrayList<>();
            ArrayList<Respiration> respirations = new ArrayList<>();

            @Override
            public void onPreExecute() {
                if (graphView != null) graphView.showProgress(R.string.message_loading_graph);
            }

            @Override
            public void doInBackground() {
                // Each query keeps rows whose userUID matches uuid and whose date runs from the
                // calendar's time up to now, sorted by date. Now is read again for each query, so
                // the three upper bounds can differ slightly.
                bloods.addAll(ObjectBox.boxStore.boxFor(Blood.class)
                        .query()
                        .equal(Blood_.userUID, uuid)
                        .between(Blood_.date, calendar.getTimeInMillis(), Calendar.getInstance().getTimeInMillis())
                        .order(Blood_.date)
                        .build()
                        .find());

                chronos.addAll(ObjectBox.boxStore.boxFor(Chrono.class)
                        .query()
                        .equal(Chrono_.userUID, uuid)
                        .between(Chrono_.date, calendar.getTimeInMillis(), Calendar.getInstance().getTimeInMillis())
                        .order(Chrono_.date)
                        .build()
                        .find());

                respirations.addAll(ObjectBox.boxStore.boxFor(Respiration.class)
                        .query()
                        .equal(Respiration_.userUID, uuid)
                        .between(Respiration_.date, calendar.getTimeInMillis(), Calendar.getInstance().getTimeInMillis())
                        .order(Respiration_.date)
                        .build()
                        .find());
            }

            @Override
            public void onPostExecute() {
                if (graphView != null) {
                    // Data goes to the view before progress is hidden; both calls are skipped once
                    // the view has been destroyed.
                    graphView.onData(bloods, chronos, respirations);
                    graphView.hideProgress();
                }

            }
        }).execute();
    }

    @Override
    public void onDestroy() {
        graphView = null;
    }
}
