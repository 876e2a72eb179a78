/*
 * Enters one blood-pressure reading for the selected person, started by HomeFragment's add button.
 * The form starts at 120/80, sitting, left arm. Tapping the person shows the other persons in a
 * PersonAdapter list; choosing one there makes it the selected person and calls changeUser, which
 * shows it and colours the values by its scale. Save stores the reading dated now, raises the
 * "rate" counter that MainActivity reads, uploads it when online and signed in, posts Refresh so
 * the lists reload, and closes.
 */
package com.welravex.blood.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.others.BaseActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.PersonAdapter;
import com.welravex.blood.person.Person_;

import java.util.Calendar;
import java.util.UUID;

import io.objectbox.Box;

public class BloodCreateActivity extends BaseActivity {

    private BloodForm form;
    private Person person;

    private ImageView avatar;
    private TextView name;
    private RecyclerView persons;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_create);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.blood_create_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseManager.shared.analytics("open_create_register");

        avatar = findViewById(R.id.personAvatar);
        name = findViewById(R.id.personName);
        persons = findViewById(R.id.persons);
        persons.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.wrapperPerson).setOnClickListener(v -> persons.setVisibility(
                persons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.save).setOnClickListener(v -> save());

        loadPerson();

        Blood blood = new Blood();
        blood.setSistolica(120);
        blood.setDiastolica(80);
        blood.setPosture(Constants.POSTURE_SIT);
        blood.setLocation(Constants.LOCATION_ARM_LEFT);
        form = new BloodForm(this);
        form.show(blood, person.diabetic);
    }

    /**
     * Called by PersonAdapter after it stored the tapped person as the selected one.
     */
    public void changeUser() {
        loadPerson();
        form.changeScale(person.diabetic);
        persons.setVisibility(View.GONE);
    }

    /**
     * HomeFragment opens this screen when any person exists, but after a person is deleted none
     * may be selected: the first one is selected then, as the person list would do.
     */
    private void loadPerson() {
        Box<Person> box = ObjectBox.boxStore.boxFor(Person.class);
        person = box.query().equal(Person_.selected, true).build().findFirst();
        if (person == null) {
            person = box.query().build().findFirst();
            person.setSelected(true);
            box.put(person);
        }
        avatar.setImageResource(getResources().getIdentifier(person.getAvatar(), "drawable",
                getPackageName()));
        name.setText(person.getName());
        // The list holds the other persons only, as MainActivity.openChange does
        persons.setAdapter(new PersonAdapter(this,
                box.query().equal(Person_.selected, false).build().find(), false));
    }

    private void save() {
        Blood blood = new Blood();
        blood.setUid(UUID.randomUUID().toString());
        blood.setUserUID(person.getUuid());
        blood.person.setTargetId(person.id);
        blood.setDate(Calendar.getInstance().getTimeInMillis());

        // MainActivity offers the rate dialog once this passes 15
        Utils.setPreferencesInteger("rate", Utils.getPreferencesInteger("rate") + 1);

        form.save(this, blood);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
