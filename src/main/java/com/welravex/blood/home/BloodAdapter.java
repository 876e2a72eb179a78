/*
 * Shows blood-pressure readings in a RecyclerView list where DateGroupHome header rows are mixed
 * with Blood rows, each binding to its own view holder. Each Blood row shows systolic and
 * diastolic values in colour bands, an alert icon, pulse, weight, cuff location, posture, an
 * optional comment and the time, with buttons to edit, delete and share. Editing hands the record
 * to BloodEditActivity through a sticky EventBus event. Deleting asks for confirmation, checks
 * connectivity, optionally deletes the remote copy through FirebaseManager, then removes the
 * record from ObjectBox and posts a Delete event. updateGroupWhenDeleteItem later prunes the row,
 * and its header if it becomes empty, from the shared item list.
 */
package com.welravex.blood.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravex.blood.R;
import com.welravex.blood.bus.Delete;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import io.objectbox.Box;

public class BloodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CalendarAdapter";
    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder; they only need
     * to differ from each other.
     */
    private static int HEADER = 1;
    private static int NORMAL = 2;

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * When false, each Register created by this adapter hides the avatar and name, for lists that
     * show one person's readings; the two-argument constructor keeps the default of true.
     */
    private boolean allUser = true;

    /**
     * Holds the caller's list itself, not a copy, so removals in updateGroupWhenDeleteItem also
     * change the list the caller passed in. Every element must be a DateGroupHome or a Blood,
     * because onBindViewHolder casts every non-header element to Blood.
     */
    private List<Object> items;

    BloodAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    BloodAdapter(Context context, List<Object> items, boolean allUser) {
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
        this.allUser = allUser;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the HEADER id gets the date layout; any other view type is built as a reading row.
        if (viewType == HEADER) {
            return new DateHeader(layoutInflater.inflate(R.layout.item_date_header, parent, false));
        } else {
            View view = layoutInflater.inflate(R.layout.item_blood, parent, false);
            return new Register(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        // The holder's class reflects the view type chosen for this position, so the cast on the
        // matching item cannot mismatch while items contains only the two expected types.
        if (holder instanceof DateHeader) {
            DateGroupHome dateGroupHome = (DateGroupHome) items.get(position);
            DateHeader dateHeader = (DateHeader) holder;
            dateHeader.setHeader(dateGroupHome.getDateGroup());
        } else {
            Blood blood = (Blood) items.get(position);
            Register normal = (Register) holder;
            normal.setData(blood);
        }
    }

    /**
     * Removes the item with the given uid and, if it was the only item under its
     * date header, the header as well.
     */
    void updateGroupWhenDeleteItem(String uid) {

        // Stays -1 when no Blood has the uid, and the guard below then makes the call do nothing.
        int index = -1;
        int indexInicio;
        int indexFin;

        // Header rows are skipped, and the first Blood with a matching uid wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Blood) {
                if (((Blood) items.get(i)).getUid().equals(uid)) {
                    index = i;
                    break;
                }
            }
        }

        if (index >= 0 && index < items.size()) {

            // Walks upward from the deleted row until it reaches a non-Blood element, the group's
            // header. This assumes a DateGroupHome sits above every Blood row.
            indexInicio = index;

            while (items.get(indexInicio) instanceof Blood) {
                indexInicio--;
            }

            // Walks downward to the next header or to the list end; the size check covers the last
            // group, which has no header after it.
            indexFin = index;

            while (indexFin < items.size() && items.get(indexFin) instanceof Blood) {
                indexFin++;
            }

            // The difference counts the header plus the group's rows. For items [H, B1, H, B2,
            // B3], deleting B1 gives inicio 0 and fin 2, so the difference is 2 and the lone
            // header goes too. Deleting B2 gives 2 and 5, a difference of 3, so only the row is
            // removed.
            if ((indexFin - indexInicio) < 3) {
                // The row is removed before the header because it sits at the higher index;
                // removing the header first would shift the row up one place and delete the wrong
                // element.
                items.remove(index);
                items.remove(indexInicio);
            } else {
                items.remove(index);
            }
            // One or two rows may have gone, so every row is rebound rather than reporting a
            // single removal.
            notifyDataSetChanged();
        }

    }

    @Override
    public int getItemViewType(int position) {

        // Any element that is not a DateGroupHome is treated as a reading row.
        if (items.get(position) instanceof DateGroupHome) {
            return HEADER;
        } else {
            return NORMAL;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DateHeader extends RecyclerView.ViewHolder {

        TextView dateView;

        DateHeader(View view) {
            super(view);
            dateView = view.findViewById(R.id.dateView);
        }

        /**
         * The group string is parsed into a Calendar by Utils and then formatted back for display
         * through its epoch milliseconds.
         */
        void setHeader(String dateGroup) {

            Calendar calendar = Utils.getShortDate(dateGroup);

            dateView.setText(Utils.formatDateGroup(calendar.getTimeInMillis()));
        }
    }

    /**
     * A reading row. The click listeners are attached once in the constructor, and each one acts
     * on whichever Blood was last passed to setData.
     */
    public class Register extends RecyclerView.ViewHolder {

        private ImageView location;
        private ImageView posture;
        private TextView pulseDiastolica;
        private TextView weight;
        private TextView pulseSistolica;
        private TextView pulse;
        private TextView comment;
        private ImageView avatar;
        private TextView name;
        private View lineColor;
        private TextView date;
        private View view;
        private View cardComment;
        private ImageView alert;
        private View editButton;
        private View deleteButton;
        private Blood blood;
        private View wrapperName;
        private View shareButton;

        Register(View view) {
            super(view);

            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);

            // Decided when the holder is created, so it applies to every reading this holder later
            // binds.
            if (!allUser) {
                avatar.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
            }

            pulseDiastolica = view.findViewById(R.id.pulseDiastolica);
            pulseSistolica = view.findViewById(R.id.pulseSistolica);
            pulse = view.findViewById(R.id.pulse);
            weight = view.findViewById(R.id.weight);
            comment = view.findViewById(R.id.comment);
            date = view.findViewById(R.id.date);
            posture = view.findViewById(R.id.posture);
            location = view.findViewById(R.id.location);
            cardComment = view.findViewById(R.id.cardComment);
            lineColor = view.findViewById(R.id.lineColor);
            alert = view.findViewById(R.id.alert);

            editButton = view.findViewById(R.id.editButton);
            // The lambdas read the blood field when clicked, not when created, so they follow
            // whatever record was bound most recently.
            editButton.setOnClickListener(v -> edit());

            deleteButton = view.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(v -> delete());

            wrapperName = view.findViewById(R.id.wrapperName);
            shareButton = view.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(v -> share());

            this.view = view;

        }

        public void setData(Blood blood) {
            this.blood = blood;
            // When the person relation is empty, the name, avatar and colour are cleared, so the
            // row keeps nothing of the record this holder showed before.
            Person person = blood.person.getTarget();

            if (person != null) {
                name.setText(person.getName());
                // The avatar and name open that person's reading list only when the adapter runs
                // inside MainActivity; the person's UID, name and avatar key travel as the uuid,
                // name and avatar extras.
                if (context instanceof MainActivity) {
                    // getAdapter() reaches the outer adapter's context from inside the inner
                    // holder's lambda.
                    avatar.setOnClickListener(view -> getAdapter().context.startActivity(new Intent(getAdapter().context, BloodByUserActivity.class)
                            .putExtra("uuid", blood.getUserUID())
                            .putExtra("name", person.getName())
                            .putExtra("avatar", person.getAvatar())));
                    wrapperName.setOnClickListener(view -> getAdapter().context.startActivity(new Intent(getAdapter().context, BloodByUserActivity.class)
                            .putExtra("uuid", blood.getUserUID())
                            .putExtra("name", person.getName())
                            .putExtra("avatar", person.getAvatar())));
                }

                // The person's avatar string works as a resource name twice, once for a drawable
                // and once for a colour, both looked up by name in this app's package at bind
                // time.
                avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(), "drawable", context.getPackageName()));
                lineColor.setBackgroundColor(ContextCompat.getColor(context, context.getResources().getIdentifier(person.getAvatar(), "color", context.getPackageName())));
            } else {
                name.setText(null);
                avatar.setImageResource(0);
                lineColor.setBackgroundResource(0);
                avatar.setOnClickListener(null);
                wrapperName.setOnClickListener(null);
            }

            // Non-diabetic readings, and readings with no person, use the finer scale: six
            // systolic bands (below 80, 80-119, 120-129, 130-139, 140-179, 180 and up) and five
            // diastolic bands.
            if (person == null || !person.diabetic) {

                // Each systolic band picks a circle drawable and a text colour. The two middle
                // bands, 120-129 and 130-139, use the primary text colour, and the others use
                // white. For example, 125 gets tension_2_circle with dark text.
                pulseSistolica.setText(String.valueOf(blood.getSistolica()));

                if (blood.getSistolica() < 80) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
                    pulseSistolica.setTextColor(Color.WHITE);
                } else if (blood.getSistolica() >= 80 && blood.getSistolica() <= 119) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
                    pulseSistolica.setTextColor(Color.WHITE);
                } else if (blood.getSistolica() >= 120 && blood.getSistolica() <= 129) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_2_circle);
                    pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                } else if (blood.getSistolica() >= 130 && blood.getSistolica() <= 139) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_3_circle);
                    pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                } else if (blood.getSistolica() >= 140 && blood.getSistolica() <= 179) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_4_circle);
                    pulseSistolica.setTextColor(Color.WHITE);
                } else if (blood.getSistolica() >= 180) {
                    pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
                    pulseSistolica.setTextColor(Color.WHITE);
                }

                // The diastolic scale has no tension_2 band: 80-89 maps straight to tension_3. For
                // example, 85 gets tension_3_circle with primary text colour, and 95 gets
                // tension_4_circle with white text.
                pulseDiastolica.setText(String.valueOf(blood.getDiastolica()));

                if (blood.getDiastolica() < 60) {
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
                    pulseDiastolica.setTextColor(Color.WHITE);

                } else if (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79) {
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
                    pulseDiastolica.setTextColor(Color.WHITE);
                } else if (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89) {
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_3_circle);
                    pulseDiastolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));

                } else if (blood.getDiastolica() >= 90 && blood.getDiastolica() <= 119) {
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_4_circle);
                    pulseDiastolica.setTextColor(Color.WHITE);
                } else if (blood.getDiastolica() >= 120) {
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
                    pulseDiastolica.setTextColor(Color.WHITE);
                }

                // The alert icon comes from the first matching branch in this chain, so the order
                // decides overlaps. Traces: 110/70 hides the alert, 125/70 gives ic_alert_1,
                // 135/85 gives ic_alert_2, 150/95 gives ic_alert_3, 185/100 gives ic_alert_4, and
                // 70/50 falls through to the later low-value branch and gives ic_alert_1. Every
                // branch also resets the row background to white, so a recycled row never keeps an
                // earlier colour.
                if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79)) {
                    view.setBackgroundColor(Color.WHITE);
                    alert.setVisibility(View.GONE);
                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 80)
                        || (blood.getSistolica() >= 120 && blood.getSistolica() <= 129) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 80)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 129) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89)
                        || (blood.getSistolica() >= 130 && blood.getSistolica() <= 139) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 89)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_2);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 139) && (blood.getDiastolica() >= 90 && blood.getDiastolica() <= 119)
                        || (blood.getSistolica() >= 140 && blood.getSistolica() <= 179) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 119)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_3);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 179) && (blood.getDiastolica() >= 120)
                        || (blood.getSistolica() >= 180) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 119)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if ((blood.getSistolica() >= 180) && (blood.getDiastolica() >= 120)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) || (blood.getSistolica() <= 80))
                        && (blood.getDiastolica() <= 60)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 120 && blood.getSistolica() <= 129) && (blood.getDiastolica() <= 60) ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 130 && blood.getSistolica() <= 139) && (blood.getDiastolica() <= 60) ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_2);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 140 && blood.getSistolica() <= 179) && ((blood.getDiastolica() <= 60 || blood.getSistolica() <= 80))) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_3);
                    view.setBackgroundColor(Color.WHITE);
                } else if (blood.getSistolica() >= 180 && blood.getDiastolica() <= 60 ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if ((blood.getSistolica() <= 80) && (blood.getDiastolica() >= 90 || blood.getDiastolica() >= 120)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    alert.setVisibility(View.GONE);
                    view.setBackgroundColor(Color.WHITE);
                }
            } else {
                // Diabetic people get a coarser systolic scale with four bands: below 80, up to
                // 119, up to 140, and above 140, which jumps straight to tension_5. For example,
                // 135 gets tension_2_circle and 145 gets tension_5_circle.
                pulseSistolica.setText(String.valueOf(blood.getSistolica()));
                if (blood.getSistolica() < 80) {
                    pulseSistolica.setTextColor(Color.WHITE);
                    pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
                } else if (blood.getSistolica() <= 119) {
                    pulseSistolica.setTextColor(Color.WHITE);
                    pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
                } else if (blood.getSistolica() <= 140) {
                    pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    pulseSistolica.setBackgroundResource(R.drawable.tension_2_circle);
                } else {
                    pulseSistolica.setTextColor(Color.WHITE);
                    pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
                }

                // The diastolic scale mirrors this: below 60, up to 79, up to 90, and above 90.
                // For example, 88 gets tension_2_circle with primary text colour.
                pulseDiastolica.setText(String.valueOf(blood.getDiastolica()));
                if (blood.getDiastolica() < 60) {
                    pulseDiastolica.setTextColor(Color.WHITE);
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
                } else if (blood.getDiastolica() <= 79) {
                    pulseDiastolica.setTextColor(Color.WHITE);
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
                } else if (blood.getDiastolica() <= 90) {
                    pulseDiastolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_2_circle);
                } else {
                    pulseDiastolica.setTextColor(Color.WHITE);
                    pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
                }
                // The diabetic alert chain uses the same first-match order with shifted limits.
                // Traces: 110/85 matches the second branch and gives ic_alert_1, 130/85 gives
                // ic_alert_2 through the third branch, 150/85 also gives ic_alert_2 through that
                // branch's 140-180 part, and 150/100 gives ic_alert_3.
                if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79)) {
                    view.setBackgroundColor(Color.WHITE);
                    alert.setVisibility(View.GONE);
                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 91)
                        || (blood.getSistolica() >= 120 && blood.getSistolica() <= 140) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 80)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 140) && (blood.getDiastolica() >= 80 && blood.getDiastolica() < 90)
                        || (blood.getSistolica() >= 140 && blood.getSistolica() <= 180) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 90)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_2);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() < 140) && (blood.getDiastolica() >= 90 && blood.getDiastolica() < 120)
                        || (blood.getSistolica() >= 140 && blood.getSistolica() <= 180) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 120)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_3);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 80 && blood.getSistolica() <= 120) && (blood.getDiastolica() >= 120)
                        || (blood.getSistolica() >= 180) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 119)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if ((blood.getSistolica() >= 180) && (blood.getDiastolica() >= 120)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) || (blood.getSistolica() <= 80))
                        && (blood.getDiastolica() <= 60)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 120 && blood.getSistolica() <= 140) && (blood.getDiastolica() <= 60) ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_1);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 120 && blood.getSistolica() <= 140) && (blood.getDiastolica() <= 60) ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() < 90)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_2);
                    view.setBackgroundColor(Color.WHITE);

                } else if ((blood.getSistolica() >= 141 && blood.getSistolica() <= 180) && ((blood.getDiastolica() <= 60 || blood.getSistolica() <= 80))) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_3);
                    view.setBackgroundColor(Color.WHITE);
                } else if (blood.getSistolica() >= 180 && blood.getDiastolica() <= 60 ||
                        (blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 90)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else if ((blood.getSistolica() <= 80) && (blood.getDiastolica() >= 91 || blood.getDiastolica() >= 120)) {
                    alert.setVisibility(View.VISIBLE);
                    alert.setImageResource(R.drawable.ic_alert_4);
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    alert.setVisibility(View.GONE);
                    view.setBackgroundColor(Color.WHITE);
                }
            }

            // Pulse is shown as the raw number followed by a fixed unit label.
            pulse.setText(blood.getPulse() + " Bmp");

            // The stored weight is shown as is when the record's type is KG. Otherwise it is
            // multiplied by 2.20462 with no rounding in this code, so a stored 70 shows as roughly
            // 154.32 followed by Lb.
            if (blood.getTypeWeight() == Constants.KG) {
                weight.setText(blood.getWeight() + " Kg");
            } else {
                weight.setText((blood.getWeight() * 2.20462) + " Lb");
            }

            // Only the four location constants set an image; any other value leaves the ImageView
            // with whatever it already holds.
            switch (blood.getLocation()) {
                case Constants.LOCATION_ARM_LEFT:
                    location.setImageResource(R.drawable.arm_left);
                    break;
                case Constants.LOCATION_ARM_RIGHT:
                    location.setImageResource(R.drawable.arm_right);
                    break;
                case Constants.LOCATION_DOLL_LEFT:
                    location.setImageResource(R.drawable.doll_left);
                    break;
                case Constants.LOCATION_DOLL_RIGHT:
                    location.setImageResource(R.drawable.doll_right);
                    break;
            }

            // As with location, a posture value outside these three constants leaves the image
            // unchanged.
            switch (blood.getPosture()) {
                case Constants.POSTURE_VERTICAL:
                    posture.setImageResource(R.drawable.men_stopped);
                    break;
                case Constants.POSTURE_HORIZONTAL:
                    posture.setImageResource(R.drawable.men_lying);
                    break;
                case Constants.POSTURE_SIT:
                    posture.setImageResource(R.drawable.men_seated);
                    break;
            }

            // The comment card is hidden for null, empty, and the literal text "null", so any of
            // these counts as no comment.
            if (blood.getComment() != null && !blood.getComment().isEmpty() && !blood.getComment().equals("null")) {
                comment.setText(blood.getComment());
                cardComment.setVisibility(View.VISIBLE);
            } else {
                cardComment.setVisibility(View.GONE);
            }

            // The record's date is epoch milliseconds, and only the time of day is formatted here
            // because the date already appears in the group header.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(blood.getDate());
            date.setText(Utils.formatHour(calendar));

        }

        /**
         * This reads the person's name straight from the relation; a record with no person is
         * shared with an empty name.
         */
        private void share() {
            // The same epoch-millisecond date is turned into a Calendar for Utils' longer date
            // text in the shared message.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(blood.getDate());

            Utils.sharedIntent(context, context.getString(R.string.app_name),
                    context.getString(R.string.dialog_shared_register,
                            blood.person.getTarget() != null ? blood.person.getTarget().name : "",
                            Utils.getPrettyDateText(calendar),
                            blood.getSistolica(),
                            blood.getDiastolica(),
                            blood.getPulse()));

        }

        /**
         * The record is posted as a sticky event before the activity starts, so EventBus keeps it
         * for BloodEditActivity to receive after it registers.
         */
        public void edit() {
            EventBus.getDefault().postSticky(blood);
            context.startActivity(new Intent(context, BloodEditActivity.class));
        }

        /**
         * Nothing is removed here; removal happens only if the user confirms in the dialog.
         */
        public void delete() {
            dialogDelete(blood);
        }

        /**
         * Returns the enclosing adapter instance for the lambdas in setData.
         */
        private BloodAdapter getAdapter() {
            return BloodAdapter.this;
        }

    }

    /**
     * Builds the confirmation dialog; all deletion work runs from the positive button.
     */
    private void dialogDelete(Blood blood) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);
        builder.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            // The progress dialog is dismissed on every path below, and on the remote path only
            // after FirebaseManager's callback reports back.
            ProgressDialog progressDialog = Utils.showProgressDialog(context, R.string.dialog_deleting);

            // InternetTask hands its boolean result to this callback once execute() has run it.
            InternetTask.newInstance(success -> {
                if (success) {
                    // A remote delete is attempted only when the auth preference is set and the
                    // record is marked as synced; otherwise only the local copy is removed.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (blood.sync) {
                            // The local record is removed only after the remote delete reports
                            // success, so a failed remote delete leaves both copies and shows a
                            // toast.
                            FirebaseManager.shared.deleteBlood(blood.userUID, blood.uid, deleted -> {
                                if (deleted) {
                                    deleteItem(blood.uid);
                                } else {
                                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                }

                                progressDialog.dismiss();
                            });
                        } else {
                            deleteItem(blood.uid);
                            progressDialog.dismiss();
                        }
                    } else {
                        deleteItem(blood.uid);
                        progressDialog.dismiss();
                    }
                } else {
                    // When the task reports failure, a synced record of a signed-in user is kept
                    // and the user is told to check the connection; unsynced or signed-out records
                    // are still deleted locally.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (blood.sync) {
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            deleteItem(blood.uid);
                        }
                    } else {
                        deleteItem(blood.uid);
                    }

                    progressDialog.dismiss();
                }

            }).execute();
        });

        // The empty listener just lets the dialog close with nothing deleted.
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {

        });

        builder.create().show();
    }

    /**
     * Deletes every stored Blood whose uid matches, using an ObjectBox query, then announces the
     * uid on the EventBus. The adapter's items list is not touched here; in this adapter, only
     * updateGroupWhenDeleteItem removes rows from it.
     */
    private void deleteItem(String uid) {
        Box<Blood> box = ObjectBox.boxStore.boxFor(Blood.class);
        box.query().equal(Blood_.uid, uid).build().remove();
        EventBus.getDefault().post(new Delete(uid));
    }

    /**
     * The id is the row position, so an item's id changes whenever rows above it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
