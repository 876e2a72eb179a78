/*
 * Shows a mixed list of blood-pressure, pulse and respiration records in a RecyclerView and
 * deletes them on request. The list holds plain Objects: getItemViewType picks a view type from
 * each object's class, onCreateViewHolder inflates the matching row layout, and onBindViewHolder
 * casts the object back and hands it to that holder's setData. Each holder keeps its bound record
 * in a field, and its edit, delete and share buttons read that field when clicked. A delete goes
 * through a confirmation dialog and a connectivity check. When the "auth" preference is set and
 * the record is marked synced, a remote delete runs first, then the local ObjectBox row is removed
 * and a Delete event is posted on the EventBus. The holders are inner classes that use the
 * adapter's context, and the pulse and respiration holders also use its fragment.
 */
package com.welravex.blood.calendar;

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
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.BloodByUserActivity;
import com.welravex.blood.home.BloodEditActivity;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CalendarAdapter.class.getSimpleName();
    private boolean allUser = true;
    private Context context;
    /**
     * Shared with the caller, because the constructor stores the list reference, so remove(uid)
     * changes that same list. Every element must be a Blood, Chrono or Respiration for the casts
     * in onBindViewHolder and remove to succeed.
     */
    private List<Object> items;
    private CalendarFragment fragment;
    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder. Any code
     * other than BLOOD or PULSE gets the respiration layout.
     */
    private int BLOOD = 1, PULSE = 2, RESPIRATION = 3;
    private LayoutInflater layoutInflater;

    CalendarAdapter(Context context, CalendarFragment fragment, List<Object> items) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        // The inflater is created once from the constructor's context and reused for every row.
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    /**
     * Inflates the row layout for the view type. Passing attachToRoot false lets the RecyclerView
     * add the view itself while the parent still supplies the layout params.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == BLOOD) {
            View view = layoutInflater.inflate(R.layout.item_blood, parent, false);
            return new BloodHolder(view);
        } else if (viewType == PULSE) {
            View view = layoutInflater.inflate(R.layout.item_pulse, parent, false);
            return new PulseHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_respiration, parent, false);
            return new RespirationHolder(view);
        }
    }

    /**
     * The holder's class decides the cast, so the item at this position must be of the class that
     * getItemViewType reported for it. Both methods read the same items list, which keeps them in
     * step.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BloodHolder) {
            Blood blood = (Blood) (items.get(position));
            ((BloodHolder) holder).setData(blood);
        } else if (holder instanceof PulseHolder) {
            Chrono chrono = (Chrono) (items.get(position));
            ((PulseHolder) holder).setData(chrono);
        } else {
            Respiration respiration = (Respiration) (items.get(position));
            ((RespirationHolder) holder).setData(respiration);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither Blood nor Chrono is classed as respiration. onBindViewHolder
        // then casts it to Respiration, so any other element type throws ClassCastException at
        // bind time.
        if (items.get(position) instanceof Blood) {
            return BLOOD;
        } else if (items.get(position) instanceof Chrono) {
            return PULSE;
        } else {
            return RESPIRATION;
        }
    }

    /**
     * Finds the first row whose record uid equals uid and removes it. Example: for items [Blood
     * "a", Chrono "b"] and uid "b", the first pass sets index to -1, and the second matches and
     * breaks with index 1, so position 1 is removed. With no match, index ends at -1 and nothing
     * changes. getUid() is called on each stored record, so a record whose uid is null throws
     * NullPointerException.
     */
    public void remove(String uid) {
        int index = 0;
        for (int counter = 0; counter < items.size(); counter++) {
            if (items.get(counter) instanceof Blood) {
                if (((Blood) items.get(counter)).getUid().equals(uid)) {
                    // The break skips the reset below, so index keeps the position that matched.
                    index = counter;
                    break;
                }
            } else if (items.get(counter) instanceof Chrono) {
                if (((Chrono) items.get(counter)).getUid().equals(uid)) {
                    index = counter;
                    break;
                }
            } else {
                if (((Respiration) items.get(counter)).getUid().equals(uid)) {
                    index = counter;
                    break;
                }
            }

            // After a full loop with no match this leaves -1, which the check below treats as not
            // found.
            index = -1;
        }

        // The empty check matters because index stays 0 when the loop never runs. Without it,
        // remove(0) would be called on an empty list.
        if (!items.isEmpty() && index != -1) {
            // index is an int, so this is List.remove(int) and drops the element at that position.
            // notifyDataSetChanged then rebinds all visible rows instead of animating a single
            // removal.
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Counts the elements of the shared list, so the row count follows remove(uid).
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Asks for confirmation, then shows a progress dialog and runs InternetTask, whose callback
     * receives success. Online with "auth" set and blood.sync true: a remote delete runs, the
     * local row goes only if it reports deleted, and a failure toast shows otherwise. Online in
     * any other case: local delete. Offline with "auth" and sync: a check-internet toast and
     * nothing is deleted. Offline otherwise: local delete. The progress dialog is dismissed on
     * every path, inside the remote callback when a remote delete is made.
     */
    private void dialogDeleteBlood(Blood blood) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);
        builder.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            // The progress dialog is shown before the check starts, so it covers the whole wait,
            // including any remote delete.
            ProgressDialog dialog = Utils.showProgressDialog(context, R.string.dialog_deleting);
            // The callback's success flag chooses between the online branch and the offline branch
            // below.
            InternetTask.newInstance(success -> {
                if (success) {
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (blood.sync) {
                            // Keyed by the owner's userUID and the record's uid. The progress
                            // dialog stays up until this callback runs.
                            FirebaseManager.shared.deleteBlood(blood.userUID, blood.uid, deleted -> {
                                if (deleted) {
                                    deleteItemBlood(blood.uid);
                                } else {
                                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            });
                        } else {
                            deleteItemBlood(blood.uid);
                            dialog.dismiss();
                        }
                    } else {
                        deleteItemBlood(blood.uid);
                        dialog.dismiss();
                    }
                } else {
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (blood.sync) {
                            // Offline, a record marked synced is left in place and only a toast is
                            // shown.
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            deleteItemBlood(blood.uid);
                        }
                    } else {
                        deleteItemBlood(blood.uid);
                    }
                    dialog.dismiss();
                }
            }).execute();
        });
        // The cancel listener is empty because AlertDialog closes itself when a button is clicked.
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, which) -> {

        });
        builder.create().show();
    }

    private void deleteItemBlood(String uid) {
        // The query removes every stored Blood with this uid, not just the first one.
        ObjectBox.boxStore.boxFor(Blood.class).query().equal(Blood_.uid, uid).build().remove();
        // The Delete event is posted whether or not any row matched. deleteItemPulse and
        // deleteItemRespiration, by contrast, post only after finding a row.
        EventBus.getDefault().post(new Delete(uid));
    }

    /**
     * Same confirmation, connectivity and sync decision as dialogDeleteBlood, applied to a Chrono
     * through its getters and FirebaseManager.deletePulse.
     */
    private void dialogDeletePulse(Chrono chrono) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);
        builder.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            ProgressDialog dialog = Utils.showProgressDialog(context, R.string.dialog_deleting);
            InternetTask.newInstance(success -> {
                if (success) {
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (chrono.getSync()) {
                            // Remote first: the local row is deleted only after the remote delete
                            // succeeds.
                            FirebaseManager.shared.deletePulse(chrono.getUserUID(), chrono.getUid(), deleted -> {
                                if (deleted) {
                                    deleteItemPulse(chrono.getUid());
                                } else {
                                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            });
                        } else {
                            deleteItemPulse(chrono.getUid());
                            dialog.dismiss();
                        }
                    } else {
                        deleteItemPulse(chrono.getUid());
                        dialog.dismiss();
                    }
                } else {
                    // Offline with "auth" set, a synced pulse only gets the check-internet toast,
                    // while an unsynced one is deleted locally.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (chrono.getSync()) {
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            deleteItemPulse(chrono.getUid());
                        }
                    } else {
                        deleteItemPulse(chrono.getUid());
                    }
                    dialog.dismiss();
                }
            }).execute();
        });
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, which) -> {

        });
        builder.create().show();
    }

    private void deleteItemPulse(String uid) {
        // Only the first Chrono with this uid is found and removed. The Delete event is posted
        // only when one existed, so an unknown uid posts nothing.
        Chrono chrono = ObjectBox.boxStore.boxFor(Chrono.class).query().equal(Chrono_.uid, uid).build().findFirst();
        if (chrono != null) {
            ObjectBox.boxStore.boxFor(Chrono.class).remove(chrono);
            EventBus.getDefault().post(new Delete(uid));
        }
    }

    /**
     * Same confirmation, connectivity and sync decision as dialogDeleteBlood, applied to a
     * Respiration through its getters and FirebaseManager.deleteRespiration.
     */
    private void dialogDeleteRespiration(Respiration respiration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);
        builder.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            ProgressDialog dialog = Utils.showProgressDialog(context, R.string.dialog_deleting);
            InternetTask.newInstance(success -> {
                if (success) {
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (respiration.getSync()) {
                            // Remote first: the local row is deleted only after the remote delete
                            // succeeds.
                            FirebaseManager.shared.deleteRespiration(respiration.getUserUID(), respiration.getUid(), deleted -> {
                                if (deleted) {
                                    deleteItemRespiration(respiration.getUid());
                                } else {
                                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();

                            });
                        } else {
                            deleteItemRespiration(respiration.getUid());
                            dialog.dismiss();
                        }
                    } else {
                        deleteItemRespiration(respiration.getUid());
                        dialog.dismiss();
                    }
                } else {
                    if (Utils.getPreferencesBoolean("auth")) {
                        // Offline with "auth" set, a synced respiration only gets the
                        // check-internet toast, while an unsynced one is deleted locally.
                        if (respiration.getSync()) {
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            deleteItemRespiration(respiration.getUid());
                        }
                    } else {
                        deleteItemRespiration(respiration.getUid());
                    }
                    dialog.dismiss();
                }
            }).execute();
        });
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, which) -> {

        });
        builder.create().show();
    }

    private void deleteItemRespiration(String uid) {
        // Only the first Respiration with this uid is removed, and the Delete event is posted only
        // when one was found.
        Respiration respiration = ObjectBox.boxStore.boxFor(Respiration.class).query().equal(Respiration_.uid, uid).build().findFirst();
        if (respiration != null) {
            ObjectBox.boxStore.boxFor(Respiration.class).remove(respiration);
            EventBus.getDefault().post(new Delete(uid));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when an earlier row is removed; it does
        // not follow the record.
        return position;
    }

    /**
     * Row for a Respiration record. The constructor looks up the views and wires the buttons once.
     * Because the listeners read the respiration field when clicked, they act on whichever record
     * setData bound last.
     */
    public class RespirationHolder extends RecyclerView.ViewHolder {

        private View lineColor;
        private View editButton;
        private View deleteButton;
        private View shareButton;

        private ImageView avatar;
        private TextView name;

        private TextView date;
        private View cardComment;
        private TextView comment;
        private TextView pulse;
        /**
         * Set by setData and null until the first bind.
         */
        private Respiration respiration;

        RespirationHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            // The respiration value is shown in the view with id pulse, the same id the pulse
            // layout uses.
            pulse = itemView.findViewById(R.id.pulse);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
            cardComment = itemView.findViewById(R.id.cardComment);
            lineColor = itemView.findViewById(R.id.lineColor);

            editButton = itemView.findViewById(R.id.editButton);
            editButton.setOnClickListener(view -> edit());

            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(view -> delete());
            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(view -> share());
        }

        /**
         * Binds a record. Person-dependent views are cleared when there is no linked person, so a
         * recycled row does not keep the previous person's name and avatar.
         */
        public void setData(Respiration respiration) {
            this.respiration = respiration;
            Person person = respiration.person.getTarget();
            if (person != null) {
                this.name.setText(person.getName());
                // The person's avatar string is used as a resource name twice: as a drawable for
                // the avatar and as a color for the side line. Both resources must exist under
                // that name.
                this.avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(), "drawable", context.getPackageName()));
                this.lineColor.setBackgroundColor(ContextCompat.getColor(
                        context,
                        context.getResources().getIdentifier(person.getAvatar(), "color", context.getPackageName()))
                );
            } else {
                this.name.setText(null);
                this.avatar.setImageResource(0);
                this.lineColor.setBackgroundResource(0);
            }

            // Shown as the bare number with no unit, unlike the pulse row.
            this.pulse.setText(String.valueOf(respiration.getRespiration()));

            if (respiration.getComment() != null && !respiration.getComment().isEmpty()) {
                this.comment.setText(respiration.getComment());
                this.cardComment.setVisibility(View.VISIBLE);

            } else {
                this.cardComment.setVisibility(View.GONE);
            }
            // formatHour gets a Calendar set to the record's epoch-millisecond date in the
            // device's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(respiration.getDate());
            this.date.setText(Utils.formatHour(calendar));
            // The edit button uses the same non-empty-comment test as the comment card, so a
            // record without a comment cannot be edited from this row.
            if (this.respiration.getComment() != null && !this.respiration.getComment().isEmpty()) {
                this.editButton.setVisibility(View.VISIBLE);
            } else {
                this.editButton.setVisibility(View.GONE);
            }

        }


        public void edit() {
            // Passes false as the first argument, where PulseHolder.edit passes true, together
            // with the record's uid and current comment.
            fragment.openComment(false, respiration.getUid(), respiration.getComment());
        }

        public void delete() {
            // Starts the adapter's confirm-and-delete flow. The row itself is not removed here.
            dialogDeleteRespiration(respiration);
        }

        private void share() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(respiration.getDate());
            // A record with no linked person is shared with an empty name.
            Utils.sharedIntent(context, context.getString(R.string.app_name), context.getString(R.string.dialog_shared_respiration, respiration.person.getTarget() != null ? respiration.person.getTarget().name : "", Utils.getPrettyDateText(calendar), respiration.getRespiration()));

        }

    }

    /**
     * Row for a Chrono record, with the same view lookup and one-time button wiring as
     * RespirationHolder.
     */
    public class PulseHolder extends RecyclerView.ViewHolder {

        private View lineColor;
        private View editButton;
        private View deleteButton;
        private View shareButton;

        private ImageView avatar;
        private TextView name;

        private TextView date;
        private View cardComment;
        private TextView comment;
        private TextView pulse;
        /**
         * Record bound last, which the click listeners read.
         */
        private Chrono chrono;

        PulseHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            pulse = itemView.findViewById(R.id.pulse);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
            cardComment = itemView.findViewById(R.id.cardComment);
            lineColor = itemView.findViewById(R.id.lineColor);

            editButton = itemView.findViewById(R.id.editButton);
            editButton.setOnClickListener(view -> edit());

            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(view -> delete());
            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(view -> share());
        }

        /**
         * Binds a Chrono the same way RespirationHolder binds a respiration, clearing the name,
         * avatar and line color when no person is linked.
         */
        public void setData(Chrono chrono) {
            this.chrono = chrono;
            Person person = chrono.person.getTarget();
            if (person != null) {
                this.name.setText(person.getName());
                this.avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(), "drawable", context.getPackageName()));
                this.lineColor.setBackgroundColor(ContextCompat.getColor(
                        context,
                        context.getResources().getIdentifier(person.getAvatar(), "color", context.getPackageName()))
                );
            } else {
                this.name.setText(null);
                this.avatar.setImageResource(0);
                this.lineColor.setBackgroundResource(0);
            }

            // register_weight_item is used as a format string, with the pulse value first and the
            // "Bmp" unit second.
            this.pulse.setText(String.format(context.getString(R.string.register_weight_item), chrono.getPulse(), "Bmp"));

            if (chrono.getComment() != null && !chrono.getComment().isEmpty()) {
                this.comment.setText(chrono.getComment());
                this.cardComment.setVisibility(View.VISIBLE);

            } else {
                this.cardComment.setVisibility(View.GONE);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(chrono.getDate());
            this.date.setText(Utils.formatHour(calendar));
            if (this.chrono.getComment() != null && !this.chrono.getComment().isEmpty()) {
                this.editButton.setVisibility(View.VISIBLE);
            } else {
                this.editButton.setVisibility(View.GONE);
            }
        }

        public void edit() {
            // Hands the fragment true, the uid and the current comment.
            fragment.openComment(true, chrono.getUid(), chrono.getComment());
        }

        public void delete() {
            // Starts dialogDeletePulse for the record bound last.
            dialogDeletePulse(chrono);
        }

        private void share() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(chrono.getDate());
            // A record with no linked person is shared with an empty name.
            Utils.sharedIntent(context, context.getString(R.string.app_name), context.getString(R.string.dialog_shared_pulse, chrono.person.getTarget() != null ? chrono.person.getTarget().name : "", Utils.getPrettyDateText(calendar), chrono.getPulse()));

        }

    }

    /**
     * Row for a Blood record, with systolic and diastolic badges, pulse, weight, measuring
     * location, posture, comment, time and an alert icon.
     */
    public class BloodHolder extends RecyclerView.ViewHolder {

        private View lineColor;
        private View editButton;
        private View deleteButton;
        private View wrapperName;
        private View shareButton;

        private View view;

        private ImageView posture;
        private ImageView location;
        private ImageView avatar;
        private TextView name;
        private TextView pulseDiastolica;
        private TextView pulseSistolica;

        private TextView date;
        private View cardComment;
        private TextView comment;
        private TextView pulse;
        private TextView weight;
        private ImageView alert;
        /**
         * Record bound last, read by edit, delete and share.
         */
        private Blood blood;

        BloodHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            if (!allUser) {
                avatar.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
            }
            pulseDiastolica = itemView.findViewById(R.id.pulseDiastolica);
            pulseSistolica = itemView.findViewById(R.id.pulseSistolica);
            pulse = itemView.findViewById(R.id.pulse);
            weight = itemView.findViewById(R.id.weight);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
            posture = itemView.findViewById(R.id.posture);
            location = itemView.findViewById(R.id.location);
            cardComment = itemView.findViewById(R.id.cardComment);
            lineColor = itemView.findViewById(R.id.lineColor);
            alert = itemView.findViewById(R.id.alert);

            editButton = itemView.findViewById(R.id.editButton);
            editButton.setOnClickListener(view -> edit());

            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(view -> delete());

            wrapperName = itemView.findViewById(R.id.wrapperName);
            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(view -> share());

            // The whole row view is kept so setData can set its background color.
            view = itemView;
        }

        /**
         * Binds a record. The name, avatar and color are cleared when no person is linked, and the
         * pressure badges then use the non-diabetic bands.
         */
        public void setData(Blood blood) {
            this.blood = blood;
            Person person = blood.person.getTarget();
            if (person != null) {
                this.name.setText(person.getName());

                // The name area opens the per-user list only when the adapter's context is a
                // MainActivity. The Intent carries the record's userUID as "uuid", plus the
                // person's name and avatar.
                if (context instanceof MainActivity) {
                    wrapperName.setOnClickListener(view -> {
                        context.startActivity(
                                new Intent(context, BloodByUserActivity.class)
                                        .putExtra("uuid", blood.getUserUID())
                                        .putExtra("name", person.getName())
                                        .putExtra("avatar", person.getAvatar())
                        );
                    });
                }


                this.avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(), "drawable", context.getPackageName()));
                this.lineColor.setBackgroundColor(ContextCompat.getColor(
                        context,
                        context.getResources().getIdentifier(person.getAvatar(), "color", context.getPackageName()))
                );
            } else {
                this.name.setText(null);
                this.avatar.setImageResource(0);
                this.lineColor.setBackgroundResource(0);
                // Clearing the listener stops a recycled row from opening the previous person's
                // list.
                wrapperName.setOnClickListener(null);
            }

            // Non-diabetic or unlinked person, systolic bands: below 80 is band 0, 80–119 band 1,
            // 120–129 band 2, 130–139 band 3, 140–179 band 4, and 180 or more band 5. Bands 2 and
            // 3 use primaryText and the others white text. Example: 135 gives tension_3_circle
            // with primaryText.
            if (person == null || !person.diabetic) {
                this.pulseSistolica.setText(String.valueOf(blood.getSistolica()));
                if (blood.getSistolica() < 80) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
                    this.pulseSistolica.setTextColor(Color.WHITE);

                } else if (blood.getSistolica() >= 80 && blood.getSistolica() <= 119) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
                    this.pulseSistolica.setTextColor(Color.WHITE);

                } else if (blood.getSistolica() >= 120 && blood.getSistolica() <= 129) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_2_circle);
                    this.pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));

                } else if (blood.getSistolica() >= 130 && blood.getSistolica() <= 139) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_3_circle);
                    this.pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));

                } else if (blood.getSistolica() >= 140 && blood.getSistolica() <= 179) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_4_circle);
                    this.pulseSistolica.setTextColor(Color.WHITE);

                } else if (blood.getSistolica() >= 180) {
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
                    this.pulseSistolica.setTextColor(Color.WHITE);

                }

                // Diastolic bands skip tension_2: below 60 is band 0, 60–79 band 1, 80–89 band 3,
                // 90–119 band 4, and 120 or more band 5. Example: 85 gives tension_3_circle with
                // primaryText, and 95 gives tension_4_circle with white text.
                this.pulseDiastolica.setText(String.valueOf(blood.getDiastolica()));
                if (blood.getDiastolica() < 60) {
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
                    this.pulseDiastolica.setTextColor(Color.WHITE);

                } else if (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79) {
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
                    this.pulseDiastolica.setTextColor(Color.WHITE);

                } else if (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89) {
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_3_circle);
                    this.pulseDiastolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));

                } else if (blood.getDiastolica() >= 90 && blood.getDiastolica() <= 119) {
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_4_circle);
                    this.pulseDiastolica.setTextColor(Color.WHITE);

                } else if (blood.getDiastolica() >= 120) {
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
                    this.pulseDiastolica.setTextColor(Color.WHITE);

                }
            } else {
                // Diabetic person: only four bands. Each test relies on the earlier ones having
                // failed, so systolic below 80 is band 0, 80–119 band 1, 120–140 band 2, and
                // anything above 140 band 5. Example: 130 gives tension_2_circle and 141 gives
                // tension_5_circle.
                this.pulseSistolica.setText(String.valueOf(blood.getSistolica()));
                if (blood.getSistolica() < 80) {
                    this.pulseSistolica.setTextColor(Color.WHITE);
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_0_circle);
                } else if (blood.getSistolica() <= 119) {
                    this.pulseSistolica.setTextColor(Color.WHITE);
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_1_circle);
                } else if (blood.getSistolica() <= 140) {
                    this.pulseSistolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_2_circle);
                } else {
                    this.pulseSistolica.setTextColor(Color.WHITE);
                    this.pulseSistolica.setBackgroundResource(R.drawable.tension_5_circle);
                }

                // Diabetic diastolic bands: below 60 is band 0, 60–79 band 1, 80–90 band 2, and
                // above 90 band 5. Example: 90 gives tension_2_circle and 91 gives
                // tension_5_circle.
                this.pulseDiastolica.setText(String.valueOf(blood.getDiastolica()));
                if (blood.getDiastolica() < 60) {
                    this.pulseDiastolica.setTextColor(Color.WHITE);
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_0_circle);
                } else if (blood.getDiastolica() <= 79) {
                    this.pulseDiastolica.setTextColor(Color.WHITE);
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_1_circle);
                } else if (blood.getDiastolica() <= 90) {
                    this.pulseDiastolica.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_2_circle);
                } else {
                    this.pulseDiastolica.setTextColor(Color.WHITE);
                    this.pulseDiastolica.setBackgroundResource(R.drawable.tension_5_circle);
                }
            }

            // The pulse gets a fixed " Bmp" suffix.
            this.pulse.setText(String.valueOf(blood.getPulse()) + " Bmp");
            // The stored weight is treated as kilograms. With KG it is shown as is; otherwise it
            // is multiplied by 2.20462 and shown unrounded, so 70 becomes about 154.32 Lb, with as
            // many decimals as String.valueOf prints.
            if (blood.getTypeWeight() == Constants.KG) {
                this.weight.setText(String.valueOf(blood.getWeight()) + " Kg");
            } else {
                this.weight.setText(String.valueOf(blood.getWeight() * 2.20462) + " Lb");
            }

            // A location that matches none of the four cases leaves the ImageView's current image
            // in place.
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

            // Likewise, only the three posture constants set an image, and any other value leaves
            // the current one.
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
            // Besides null and empty, the literal text "null" also counts as no comment and hides
            // the card.
            if (blood.getComment() != null && !blood.getComment().isEmpty() && !blood.getComment().equals("null")) {
                this.comment.setText(blood.getComment());
                this.cardComment.setVisibility(View.VISIBLE);

            } else {
                this.cardComment.setVisibility(View.GONE);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(blood.getDate());
            this.date.setText(Utils.formatHour(calendar));

            // Alert tiers: the first matching branch wins, and the row background is set to white
            // on every path. Examples: 110/70 matches here and hides the alert; 125/70 gives
            // ic_alert_1; 135/85 gives ic_alert_2; 150/95 gives ic_alert_3; and 150/125 gives
            // ic_alert_4.
            if (blood.getSistolica() >= 80 && blood.getSistolica() <= 119 && blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79) { //optima
                view.setBackgroundColor(Color.WHITE);
                alert.setVisibility(View.GONE);
            } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 80)) || ((blood.getSistolica() >= 120 && blood.getSistolica() <= 129) && (blood.getDiastolica() >= 60 && blood.getDiastolica() < 80))) { //normal
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_1);
                view.setBackgroundColor(Color.WHITE);
            } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 129) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89)) || ((blood.getSistolica() >= 130 && blood.getSistolica() <= 139) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 89))) { //alta Normal
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_2);
                view.setBackgroundColor(Color.WHITE);
            } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 139) && (blood.getDiastolica() >= 90 && blood.getDiastolica() <= 119)) || ((blood.getSistolica() >= 140 && blood.getSistolica() <= 179) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 119))) { //Hipertension
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_3);
                view.setBackgroundColor(Color.WHITE);
            } else if (((blood.getSistolica() >= 80 && blood.getSistolica() <= 179) && (blood.getDiastolica() >= 120)) || ((blood.getSistolica() >= 180 && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 119)))) { //Hipertension maligan
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_4);
                view.setBackgroundColor(Color.WHITE);
            } else if (blood.getSistolica() >= 180 && blood.getDiastolica() >= 120) { //urgencia Hipertensiva
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_4);
                view.setBackgroundColor(Color.WHITE);
            } else if ((((blood.getSistolica() >= 80 && blood.getSistolica() <= 119) || (blood.getSistolica() <= 80)) && (blood.getDiastolica() <= 60))) { //hipotension
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_1);
                view.setBackgroundColor(Color.WHITE);
            } else if (((blood.getSistolica() >= 120 && blood.getSistolica() <= 129) && blood.getDiastolica() <= 60) || ((blood.getSistolica() <= 80) && (blood.getDiastolica() >= 60 && blood.getDiastolica() <= 79))) {
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_1);
                view.setBackgroundColor(Color.WHITE);
            } else if (((blood.getSistolica() >= 130 && blood.getSistolica() <= 139) && blood.getDiastolica() <= 60) || ((blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89))) {
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_2);
                view.setBackgroundColor(Color.WHITE);
            } else if ((blood.getSistolica() >= 140 && blood.getSistolica() <= 179) && ((blood.getDiastolica() <= 60) || (blood.getSistolica() <= 80))) {
                alert.setVisibility(View.VISIBLE);
                alert.setImageResource(R.drawable.ic_alert_3);
                view.setBackgroundColor(Color.WHITE);
            } else if ((blood.getSistolica() >= 180 && blood.getDiastolica() <= 60) || ((blood.getSistolica() <= 80) && (blood.getDiastolica() >= 80 && blood.getDiastolica() <= 89))) {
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
        }

        /**
         * A record with no linked person is shared with an empty name.
         */
        private void share() {
            // The shared text uses getPrettyDateText for the date and fills dialog_shared_register
            // with the name, date, systolic, diastolic and pulse, in that order.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(blood.getDate());
            Utils.sharedIntent(context, context.getString(R.string.app_name), context.getString(R.string.dialog_shared_register, blood.person.getTarget() != null ? blood.person.getTarget().name : "", Utils.getPrettyDateText(calendar), blood.getSistolica(), blood.getDiastolica(), blood.getPulse()));

        }


        public void edit() {
            // The sticky post comes first. EventBus keeps a sticky event and hands it to
            // subscribers that register later, so a subscriber in the activity started next can
            // still receive this record.
            EventBus.getDefault().postSticky(blood);
            context.startActivity(new Intent(context, BloodEditActivity.class));
        }

        public void delete() {
            // Starts dialogDeleteBlood for the record bound last.
            dialogDeleteBlood(blood);
        }
    }


}
