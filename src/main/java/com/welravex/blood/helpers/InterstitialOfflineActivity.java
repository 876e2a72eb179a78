/*
 * Shows a full-screen promotion for one of two other apps and opens that app's store page when the
 * install button is pressed.
 */
package com.welravex.blood.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.others.BaseActivity;

import java.util.Random;

/**
 * An offline interstitial {@link android.app.Activity} that promotes one of two other apps,
 * picked at random.
 */
public class InterstitialOfflineActivity extends BaseActivity {

    /**
     * Store-app URI and web fallback link for the promoted app. onCreate chooses them and the
     * install button reads them.
     */
    private String marketLink;
    private String link;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);

        ImageView icon = findViewById(R.id.icon);
        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);

        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2, and only 1 selects the expenses app. That app appears about
        // one time in three, and the glucose app two times in three.
        if (random.nextInt(3) == 1) {
            icon.setImageResource(R.drawable.ic_launcher_expenses);
            title.setText(R.string.expenses_title);
            description.setText(R.string.expenses_description);
            marketLink = "market://details?id=com.example.expenses";
            link = "http://play.google.com/store/apps/details?id=com.example.expenses";
        } else {
            icon.setImageResource(R.drawable.ic_launcher_glucose);
            title.setText(R.string.glucose_title);
            description.setText(R.string.glucose_description);
            marketLink = "market://details?id=com.example.glucose";
            link = "http://play.google.com/store/apps/details?id=com.example.glucose";
        }

        FloatingActionButton back = findViewById(R.id.back);
        back.setOnClickListener(v -> {
            // Sets RESULT_OK before closing, so a caller that started this activity for a result
            // sees a normal dismissal.
            setResult(RESULT_OK);
            onBackPressed();
        });

        Button install = findViewById(R.id.install);
        install.setOnClickListener(v -> {
            try {
                // Tries the market URI first, which needs an installed store app. If no activity
                // handles it, falls back to the web link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }
}
