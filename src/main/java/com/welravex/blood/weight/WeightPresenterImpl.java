/*
 * Loads one user's Blood records dated from minDate up to now out of ObjectBox through a Tasking
 * task and hands them, sorted by date, to the attached WeightView, with a loading message shown
 * before the query and hidden after delivery. Each view call is null-checked, so results and
 * messages that arrive after onDestroy are dropped.
 */
package com.welravex.blood.weight;

import com.welravex.blood.R;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Tasking;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;

import java.util.ArrayList;
import java.util.Calendar;

public class WeightPresenterImpl implements WeightPresenter {

    private WeightView weightView;

    WeightPresenterImpl(WeightView weightView){
        this.weightView = weightView;
    }

    @Override
    public void onData(final Calendar minDate, final String userUID) {
        Tasking.newInstance(new Tasking.AsyncTaskResult() {

            ArrayList<Blood> bloods = new ArrayList<>();

            @Override
            public void onPreExecute() {
                if(weightView != null) {
                    weightView.showProgress(R.string.message_loading_graph);
                }
            }

            @Override
            public void doInBackground() {
                // The upper bound is the time the query runs, so records dated later are left out;
                // the callbacks share this one list.
                bloods.addAll(ObjectBox.boxStore.boxFor(Blood.class)
                        .query()
                        .equal(Blood_.userUID, userUID)
                        .between(Blood_.date, minDate.getTimeInMillis(), Calendar.getInstance().getTimeInMillis())
                        .order(Blood_.date)
                        .build().find()
                );
            }

            @Override
            public void onPostExecute() {
                if(weightView != null){
                    weightView.onData(bloods);
                    weightView.hideProgress();
                }
            }
        }).execute();
    }

    @Override
    public void onMessage(int resourceID) {
        if(weightView != null){
            weightView.onMessage(resourceID);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the view lets pending callbacks finish without reaching a destroyed screen.
        weightView = null;
    }
}
