/*
 * Shows pulse (Chrono) records in a RecyclerView, where DateGroupHome entries become date headers
 * and each Chrono becomes a card with edit, delete and share buttons. The items list is the
 * caller's list, stored as given, and updateGroupWhenDeleteItem edits it in place and redraws.
 * Deleting goes through a confirmation dialog, then a connectivity check decides whether the
 * remote copy in FirebaseManager must be removed first. The local removal posts a Delete on the
 * EventBus, which the calendar presenter forwards to its view. Editing hands the record's uid and
 * comment to ChronoFragment.openComment.
 */
package com.welravex.blood.chrono;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.DateGroupHome;
import com.welravex.blood.person.Person;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChronoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChronoAdapter";

    /**
     * getItemViewType returns HEADER only for DateGroupHome; every other entry is NORMAL and is
     * bound as Chrono, so items may hold only these two types.
     */
    private static int HEADER = 1;
    private static int NORMAL = 2;

    private Context context;
    private List<Object> items;
    private LayoutInflater layoutInflater;
    private ChronoFragment fragment;

    ChronoAdapter(Context context, List<Object> items, ChronoFragment fragment) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == HEADER) {
            return new DateHeader(layoutInflater.inflate(R.layout.item_date_header, parent, false));
        }

        return new Register(layoutInflater.inflate(R.layout.item_pulse, parent, false));
    }

    @Override
    public int getItemViewType(int position) {

        if (items.get(position) instanceof DateGroupHome) {
            return HEADER;
        }

        return NORMAL;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof DateHeader) {
            DateGroupHome group = (DateGroupHome) items.get(position);
            ((DateHeader) viewHolder).setHeader(group.getDateGroup());
        } else {
            Chrono chrono = (Chrono) items.get(position);

            ((Register) viewHolder).setData(chrono);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class Register extends RecyclerView.ViewHolder {

        /**
         * The record currently bound; the button handlers read this field, so after recycling they
         * act on whatever setData last set.
         */
        private Chrono chrono;

        private ImageView avatar;
        private TextView name;
        private TextView pulse;
        private TextView comment;
        private TextView date;
        private View editButton;
        private View deleteButton;
        private View shareButton;
        private View cardComment;
        private View lineColor;


        Register(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            pulse = itemView.findViewById(R.id.pulse);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
            cardComment = itemView.findViewById(R.id.cardComment);
            lineColor = itemView.findViewById(R.id.lineColor);

            editButton = itemView.findViewById(R.id.editButton);
            // Listeners are set once per holder and go through the chrono field instead of a
            // captured record, so they stay correct when the holder is rebound.
            editButton.setOnClickListener(view -> edit());
            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(view -> delete());
            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(view -> share());
        }

        public void setData(Chrono chrono) {
            this.chrono = chrono;

            // A pulse record may have no linked person. In that case name, avatar and colour are
            // cleared, so a recycled view does not keep an earlier record's person.
            Person person = chrono.person.getTarget();
            if (person != null) {
                name.setText(person.getName());
                // The person's avatar string names both a drawable and a colour resource, both
                // looked up by name at runtime with getIdentifier.
                avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(), "drawable", context.getPackageName()));

                lineColor.setBackgroundColor(ContextCompat.getColor(context, context.getResources().getIdentifier(person.getAvatar(), "color", context.getPackageName())));
            } else {
                name.setText(null);
                avatar.setImageResource(0);
                lineColor.setBackgroundResource(0);
            }

            pulse.setText(String.format(context.getString(R.string.register_weight_item), chrono.getPulse(), "Bmp"));

            // An empty comment is treated like null and hides the comment card.
            if (chrono.getComment() != null && !chrono.getComment().isEmpty()) {
                comment.setText(chrono.getComment());
                cardComment.setVisibility(View.VISIBLE);
            } else {
                cardComment.setVisibility(View.GONE);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(chrono.getDate());

            date.setText(Utils.formatHour(cal));

            // The edit button appears only for records that already have a comment.
            if (this.chrono.getComment() != null && !this.chrono.getComment().isEmpty()) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
        }

        public void edit() {
            fragment.openComment(chrono.getUid(), chrono.getComment());
        }

        public void delete() {
            dialogDelete(chrono);
        }

        private void share() {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(chrono.getDate());
            // A record with no linked person is shared with an empty name.
            Utils.sharedIntent(context, context.getString(R.string.app_name), context.getString(R.string.dialog_shared_pulse, chrono.person.getTarget() != null ? chrono.person.getTarget().name : "", Utils.getPrettyDateText(cal), chrono.getPulse()));
        }
    }

    public class DateHeader extends RecyclerView.ViewHolder {

        TextView dateView;

        DateHeader(@NonNull View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.dateView);
        }

        void setHeader(String date) {

            // The header's date string is parsed back into a Calendar by Utils.getShortDate before
            // it is formatted for display.
            Calendar cal = Utils.getShortDate(date);
            dateView.setText(Utils.formatDateGroup(cal.getTimeInMillis()));
        }
    }

    /**
     * Removes the row for uid and also its date header when that row was the header's only item.
     * For example, in [H, C, H, C, C], deleting the first C removes it and the first H, while
     * deleting the second C leaves the second H in place.
     */
    void updateGroupWhenDeleteItem(String uid) {

        // Stays -1 when no Chrono in the list has this uid, and then the list is left untouched.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Chrono && ((Chrono) items.get(i)).getUid().equals(uid)) {
                position = i;
                break;
            }
        }

        if (position >= 0 && position < items.size()) {

            // walk back to the group header and forward past the group's last item
            int head;
            // head stops on the first non-Chrono entry before position, which is the group's
            // header; tail stops on the entry after the group's last Chrono, or at the end of the
            // list.
            for (head = position; items.get(head) instanceof Chrono; head--) {
            }

            int tail;
            for (tail = position; tail < items.size() && items.get(tail) instanceof Chrono; tail++) {
            }

            // the header goes too when the item is the only one in its group
            if (tail - head < 3) {
                // position is removed first; head is smaller, so its index stays valid for the
                // second removal.
                items.remove(position);
                items.remove(head);
            } else {
                items.remove(position);
            }

            // A full redraw is used because one or two rows may have been removed.
            notifyDataSetChanged();
        }
    }

    /**
     * Confirming starts a connectivity check, and the outcome decides the path. Online, signed in
     * and synced: delete remotely first. Online and unsynced, or not signed in: delete locally
     * only. Offline, signed in and synced: refuse with a toast. Offline in any other case: delete
     * locally. The progress dialog is dismissed on every path.
     */
    private void dialogDelete(final Chrono chrono) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);

        builder.setPositiveButton(R.string.button_delete, (dialog, which) -> {
            final ProgressDialog progressDialog = Utils.showProgressDialog(context, R.string.dialog_deleting);

            InternetTask.newInstance(isConnect -> {
                if (isConnect) {
                    if (Utils.getPreferencesBoolean("auth")) {
                        // A synced record also exists remotely, so the local copy is removed only
                        // after deletePulse reports success; on failure both copies stay and a
                        // toast is shown.
                        if (chrono.getSync()) {
                            FirebaseManager.shared.deletePulse(chrono.getUserUID(), chrono.getUid(), isDelete -> {
                                if (isDelete) {
                                    deleteItem(chrono.getUid());
                                } else {
                                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                }

                                // Dismissed inside the callback, so the progress dialog stays up
                                // for the whole remote call.
                                progressDialog.dismiss();
                            });
                        } else {
                            deleteItem(chrono.getUid());
                            progressDialog.dismiss();
                        }
                    } else {
                        deleteItem(chrono.getUid());
                        progressDialog.dismiss();
                    }
                } else {
                    // Offline, a synced record of a signed-in user cannot be removed remotely, so
                    // nothing is deleted.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (chrono.getSync()) {
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            deleteItem(chrono.getUid());
                        }
                    } else {
                        deleteItem(chrono.getUid());
                    }

                    progressDialog.dismiss();
                }
            }).execute();

        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {

        });
        builder.create().show();
    }

    /**
     * Looks the record up again by uid and posts Delete only when it was found, so a uid that is
     * already gone produces no event.
     */
    private void deleteItem(String chronoUid) {

        Chrono chrono = ObjectBox.boxStore.boxFor(Chrono.class).query().equal(Chrono_.uid, chronoUid).build().findFirst();
        if (chrono != null) {
            ObjectBox.boxStore.boxFor(Chrono.class).remove(chrono);
            EventBus.getDefault().post(new Delete(chronoUid));
        }
    }
}
