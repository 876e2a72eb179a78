/*
 * Lists the questions and answers of screens.xml with QuestionsAdapter: row n shows item n of
 * R.array.questions, R.array.questions_answers and R.array.questions_icons, and a tap opens its
 * answer and closes the one open before. Opened from the drawer; the up arrow goes back.
 */
package com.welravex.blood.others;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.Utils;

public class QuestionsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_questions);
        FrameLayout wrapper = findViewById(R.id.wrapperBanner);

        FirebaseManager.shared.analytics("open_questions_and_suggestions");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter reads the icons array on every bind, so it is not recycled here
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new QuestionsAdapter(this,
                getResources().getStringArray(R.array.questions),
                getResources().getStringArray(R.array.questions_answers),
                getResources().obtainTypedArray(R.array.questions_icons)));

        Utils.loadAd(this, wrapper);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
