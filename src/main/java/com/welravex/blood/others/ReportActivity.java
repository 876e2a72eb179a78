/*
 * Collects an email address and a message and sends them, together with device and app details, as
 * a problem report or as a suggestion, chosen by the boolean "report" intent extra. The activity
 * watches both text fields, so every edit re-checks whether the send button may be enabled. A tap
 * checks the email format first, and only a valid address leads to report(). report() waits for a
 * connectivity check before passing the map to FirebaseManager and closing the screen.
 */
package com.welravex.blood.others;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welravex.blood.BuildConfig;
import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ReportActivity extends BaseActivity implements TextWatcher {

    private Button button;
    private EditText message;
    private TextView email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        message = findViewById(R.id.message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        button = findViewById(R.id.reportButton);
        // email is assigned further down, but the listener reads it only on a click, after
        // onCreate has finished.
        button.setOnClickListener((v) -> {
            if (Utils.isValidEmail(email.getText().toString()))
                report();
            else Utils.makeToast(R.string.message_email_valid);
        });
        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);
        this.email = findViewById(R.id.email);

        // Both fields share this one watcher, so afterTextChanged runs after edits to either
        // field.
        this.message.addTextChangedListener(this);
        this.email.addTextChangedListener(this);

        // A missing extra counts as false and shows the comments texts.
        if (this.getIntent().getBooleanExtra("report", false)) {
            toolbar.setTitle(R.string.preferences_report_problem);
            title.setText(R.string.preferences_report_subject);
            description.setText(R.string.preferences_report_description);


        } else {
            toolbar.setTitle(R.string.preferences_comments);
            title.setText(R.string.preferences_comments_subject);
            description.setText(R.string.preferences_comments_description);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enabled only when both fields contain something other than whitespace, so a message of "
        // " keeps the button disabled. The email format is checked only on click.
        if (!this.message.getText().toString().trim().isEmpty() && !this.email.getText().toString().trim().isEmpty())
            this.button.setEnabled(true);
        else
            this.button.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    void report() {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        report.put("date", Utils.getSyncDate(Calendar.getInstance()));
        // The second part is the name of the VERSION_CODES field whose value is SDK_INT; the
        // reflected fields come in no set order.
        String codeName = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) codeName = field.getName();
            } catch (Exception ignored) {
                // a field that holds no static int (a test runtime may add one) is skipped
            }
        }
        report.put("android_OS", Build.VERSION.RELEASE + " " + codeName);
        report.put("email", email.getText().toString());
        // Only the message is trimmed; the email is stored as typed.
        report.put("content", message.getText().toString().trim());
        report.put("version_app", BuildConfig.VERSION_NAME);
        // When the connectivity result is false nothing is sent and the screen stays open, so the
        // user can tap again.
        InternetTask.newInstance((result) -> {
            if (result) {
                // The same extra that chose the texts in onCreate chooses the destination here.
                if (this.getIntent().getBooleanExtra("report", false)) {
                    FirebaseManager.shared.sendReport(report);
                } else
                    FirebaseManager.shared.sendSuggestion(report);
                onBackPressed();
            }
        }).execute();
    }
}
