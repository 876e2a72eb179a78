/*
 * Settings, opened for result from the drawer's settings button (MainActivity rebuilds its section
 * on return, whatever the result). The language is saved through LocaleManager under "lang" and
 * the screen is recreated, so BaseActivity.attachBaseContext applies it; later screens follow it
 * the same way. The weight unit is saved under "typeWeight", which Utils.getTypeWeight reads for
 * the weight screens and the reading form. The two buttons open ReportActivity as a problem
 * report ("report" true) or as a suggestion ("report" false).
 */
package com.welravex.blood.others;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welravex.blood.R;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.LocaleManager;
import com.welravex.blood.helpers.Utils;

public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.preferences_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The current values are checked before the listeners are set, so showing them saves
        // nothing. A device language without a button leaves both unchecked.
        RadioGroup language = findViewById(R.id.language);
        check(language, LocaleManager.getLanguage(this));
        language.setOnCheckedChangeListener((group, checkedId) -> {
            String lang = (String) group.findViewById(checkedId).getTag();
            if (!lang.equals(LocaleManager.getLanguage(this))) {
                LocaleManager.setNewLocale(this, lang);
                recreate();
            }
        });

        // Anything but KG is shown as pounds by the readers, so it is checked as pounds here
        RadioGroup typeWeight = findViewById(R.id.typeWeight);
        check(typeWeight, String.valueOf(Utils.getTypeWeight() == Constants.KG ? Constants.KG : Constants.LB));
        typeWeight.setOnCheckedChangeListener((group, checkedId) ->
                Utils.setPreferencesInteger("typeWeight",
                        Integer.parseInt((String) group.findViewById(checkedId).getTag())));

        findViewById(R.id.reportProblem).setOnClickListener(v -> report(true));
        findViewById(R.id.sendComment).setOnClickListener(v -> report(false));
    }

    private void check(RadioGroup group, String tag) {
        RadioButton button = group.findViewWithTag(tag);
        if (button != null) button.setChecked(true);
    }

    /**
     * ReportActivity chooses its texts and the Firestore collection by the "report" extra.
     */
    private void report(boolean problem) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("report", problem);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
