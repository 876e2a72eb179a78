/*
 * Edits one stored reading. BloodAdapter and CalendarAdapter post the Blood sticky on the EventBus
 * before starting this screen; it arrives in onBlood during register() and is removed at once so
 * no later screen receives it. The form is the create screen's, without the person list. Save
 * writes the changes to the same record (same id and uid, date and person kept), marks it
 * unsynced, uploads it when online and signed in, posts Refresh and closes.
 */
package com.welravex.blood.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.others.BaseActivity;
import com.welravex.blood.person.Person;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BloodEditActivity extends BaseActivity {

    private BloodForm form;

    /**
     * The instance the adapter holds, so the list shows the change even before it reloads.
     */
    private Blood blood;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_create);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.blood_edit_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseManager.shared.analytics("open_edit_register");

        EventBus.getDefault().register(this);
        // Started without a posted reading (e.g. recreated after the process died): nothing to edit
        if (blood == null) {
            finish();
            return;
        }

        // The person of a reading is not changed here
        findViewById(R.id.changePerson).setVisibility(View.GONE);
        Person person = blood.person.getTarget();
        if (person != null) {
            ImageView avatar = findViewById(R.id.personAvatar);
            avatar.setImageResource(getResources().getIdentifier(person.getAvatar(), "drawable",
                    getPackageName()));
            TextView name = findViewById(R.id.personName);
            name.setText(person.getName());
        }

        form = new BloodForm(this);
        form.show(blood, person != null && person.diabetic);
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    @Subscribe(sticky = true)
    public void onBlood(Blood blood) {
        this.blood = blood;
        EventBus.getDefault().removeStickyEvent(blood);
    }

    private void save() {
        form.save(this, blood);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
