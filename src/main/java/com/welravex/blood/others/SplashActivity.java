/*
 * Runs at launch: it colours the status bar, copies every record held by DataBaseManager into
 * ObjectBox boxes, then opens MainActivity and finishes. People are copied first, because blood,
 * pulse and respiration records are linked to an owner by looking up the Person whose uuid equals
 * the record's userUID in ObjectBox. Each kind of record is deleted from DataBaseManager only
 * after its put, so later launches find empty lists and skip the work. All of this runs on the
 * main thread before the layout is set.
 */
package com.welravex.blood.others;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.welravex.blood.R;
import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.db.DataBaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;

import java.util.List;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 23 and later clears the system UI flags and uses the accent colour. API 21 and 22
        // need FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the black status bar colour to take effect.
        // Below 21 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // Move records from the old database into ObjectBox
        List<Person> people = DataBaseManager.shared.getAllPersons();
        // An empty list skips both the put and the delete.
        if (!people.isEmpty()) {
            ObjectBox.boxStore.boxFor(Person.class).put(people);
            DataBaseManager.shared.deletePerson();
        }

        List<Blood> bloods = DataBaseManager.shared.getBloods();
        if (!bloods.isEmpty()) {
            for (Blood blood : bloods) {
                // This depends on the people having been put above. A record whose userUID matches
                // no Person keeps an unset link but is still copied and then deleted from the
                // source.
                Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, blood.userUID).build().findFirst();
                if (person != null) {
                    blood.person.setTargetId(person.id);
                }
            }

            // A single put stores the whole list, including the link targets set in the loop.
            ObjectBox.boxStore.boxFor(Blood.class).put(bloods);
            DataBaseManager.shared.deleteBloods();
        }

        List<Chrono> chronos = DataBaseManager.shared.getPulses();
        if (!chronos.isEmpty()) {
            for (Chrono chrono : chronos) {
                Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, chrono.userUID).build().findFirst();
                if (person != null) {
                    chrono.person.setTargetId(person.id);
                }
            }

            ObjectBox.boxStore.boxFor(Chrono.class).put(chronos);
            DataBaseManager.shared.deletePulses();
        }

        List<Respiration> respirations = DataBaseManager.shared.getRespirations();
        if (!respirations.isEmpty()) {
            for (Respiration respiration : respirations) {
                Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, respiration.userUID).build().findFirst();
                if (person != null) {
                    respiration.person.setTargetId(person.id);
                }
            }

            ObjectBox.boxStore.boxFor(Respiration.class).put(respirations);
            DataBaseManager.shared.deleteRespiration();
        }

        // Alarms are copied without linking to a person.
        List<Alarm> alarms = DataBaseManager.shared.getAlarms();
        if (!alarms.isEmpty()) {
            ObjectBox.boxStore.boxFor(Alarm.class).put(alarms);
            DataBaseManager.shared.deleteAlarms();
        }

        // The layout is set only after the copying, right before leaving.
        setContentView(R.layout.activity_splash);
        openMain();
    }

    public void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so back from MainActivity does not return
        // here.
        finish();
    }
}
