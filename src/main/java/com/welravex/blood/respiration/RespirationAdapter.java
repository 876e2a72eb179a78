/*
 * Shows respiration records grouped by date in one RecyclerView. A single list mixes DateGroupHome
 * headers and Respiration entries, and getItemViewType picks the holder by each element's class.
 * Each entry row shows the person, the value, the time and an optional comment, with edit, delete
 * and share actions. Deleting asks for confirmation and checks connectivity. A synced entry is
 * then removed through FirebaseManager when "auth" is set, before the local ObjectBox removal,
 * which posts a Delete event. The list itself is changed only by updateGroupWhenDeleteItem, which
 * drops the entry and, when it was alone, its header.
 */
package com.welravex.blood.respiration;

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

public class RespirationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; any element that is not a DateGroupHome gets
     * NORMAL.
     */
    private static int HEADER = 1;
    private static int NORMAL = 2;

    private static final String TAG = "RespirationAdapter";
    /**
     * Receives comment edit requests from the rows.
     */
    private RespirationFragment fragment;

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Each DateGroupHome header must come directly before its Respiration entries;
     * updateGroupWhenDeleteItem depends on this order.
     */
    private List<Object> items;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than HEADER builds an entry row.
        if (viewType == HEADER) {
            return new DateHeader(layoutInflater.inflate(R.layout.item_date_header, parent, false));
        } else {
            return new Register(layoutInflater.inflate(R.layout.item_respiration, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class matches the element because both come from getItemViewType; an element
        // that is neither type would fail the Respiration cast.
        if (holder instanceof DateHeader) {
            DateGroupHome dateGroup=(DateGroupHome) items.get(position);
            ((DateHeader) holder).setHeader(dateGroup.getDateGroup());
        } else {
            Respiration respiration = (Respiration) items.get(position);
            ((Register) holder).setData(respiration);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DateGroupHome) return HEADER;
        else return NORMAL;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The list is kept by reference and changed in place by updateGroupWhenDeleteItem.
     */
    RespirationAdapter(Context context, List<Object> items, RespirationFragment fragment) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        layoutInflater = LayoutInflater.from(context);
    }

    public class Register extends RecyclerView.ViewHolder {
        private View lineColor;
        private ImageView avatar;
        private TextView name;
        private TextView pulse;
        private TextView comment;
        private TextView date;
        private View cardComment;
        private View editButton;
        private View deleteButton;
        private View shareButton;
        private Respiration respiration;

        private Register(View itemView) {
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

        public void setData(Respiration respiration) {
            this.respiration = respiration;
            // The linked person may be missing. In that case the name, avatar and colour strip
            // are cleared, so a recycled view does not keep an earlier entry's person.
            Person person = respiration.person.getTarget();
            if (person != null) {
                name.setText(person.getName());
                avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(),
                        "drawable", context.getPackageName()));
                lineColor.setBackgroundColor(ContextCompat.getColor(context, context.getResources()
                        .getIdentifier(person.getAvatar(), "color", context.getPackageName())));
            } else {
                name.setText(null);
                avatar.setImageResource(0);
                lineColor.setBackgroundResource(0);
            }
            // The stored value is shown as its plain decimal string.
            pulse.setText(String.valueOf(respiration.getRespiration()));
            // Both branches set the card's visibility because rows are recycled.
            if (respiration.getComment() != null && !respiration.getComment().isEmpty()) {
                comment.setText(respiration.getComment());
                cardComment.setVisibility(View.VISIBLE);
            } else cardComment.setVisibility(View.GONE);

            // The stored date is epoch milliseconds, loaded into a Calendar for Utils.formatHour.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(respiration.getDate());
            date.setText(Utils.formatHour(calendar));

            // Uses the same null-or-empty test as the comment card, so an entry without a comment
            // shows no edit button.
            if (this.respiration.getComment() != null && !this.respiration.getComment().isEmpty()) editButton.setVisibility(View.VISIBLE);
            else editButton.setVisibility(View.GONE);
        }

        public void edit() {
            // Passes the uid so the fragment can find the entry, and the current comment to
            // prefill the editor.
            fragment.openComment(respiration.getUid(), respiration.getComment());
        }

        public void delete() {
            dialogDelete(respiration);
        }

        /**
         * The shared text is built from a string resource holding the person's name, the formatted
         * date and the value.
         */
        private void share() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(respiration.getDate());

            // An entry with no linked person is shared with an empty name, as setData shows it.
            Utils.sharedIntent(context, context.getString(R.string.app_name), context.getString(R.string.dialog_shared_respiration,
                    respiration.person.getTarget() != null ? respiration.person.getTarget().name : "", Utils.getPrettyDateText(calendar), respiration.getRespiration()));
        }
    }

    /**
     * Shows the confirmation dialog; the deletion runs only from its positive button.
     */
    private void dialogDelete(final Respiration respiration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_register_title);
        builder.setMessage(R.string.message_delete_register_description);
        builder.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            // Captured by every branch below; each branch dismisses it, the remote one only once
            // its callback has arrived.
            ProgressDialog progressDialog = Utils.showProgressDialog(context, R.string.dialog_deleting);
            InternetTask.newInstance(success -> {
                if (success) {
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (respiration.getSync()) {
                            // The remote delete needs both the owner's uid and the entry's uid.
                            FirebaseManager.shared.deleteRespiration(respiration.getUserUID(), respiration.getUid(), deleted -> {
                                if (deleted) deleteItem(respiration.getUid());
                                else Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                                // Dismissed after either outcome; on failure the local entry stays
                                // and a toast is shown.
                                progressDialog.dismiss();
                            });
                        } else {
                            deleteItem(respiration.getUid());
                            progressDialog.dismiss();
                        }
                    } else {
                        deleteItem(respiration.getUid());
                        progressDialog.dismiss();
                    }
                } else {
                    // Offline, a synced entry under "auth" is kept with a toast; other entries are
                    // deleted locally.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (respiration.getSync()) Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        else deleteItem(respiration.getUid());
                    } else deleteItem(respiration.getUid());
                    progressDialog.dismiss();
                }
            }).execute();
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {});
        builder.create().show();
    }

    /**
     * Removes only the first stored match for the uid; when nothing matches, no Delete event is
     * posted.
     */
    private void deleteItem(String uid) {
        Respiration respiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                .equal(Respiration_.uid, uid).build().findFirst();
        if (respiration != null) {
            ObjectBox.boxStore.boxFor(Respiration.class).remove(respiration);
            EventBus.getDefault().post(new Delete(uid));
        }
    }

    void updateGroupWhenDeleteItem (String uid) {
        // Stays -1 when no Respiration in the list has this uid, and then nothing changes.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Respiration && ((Respiration) items.get(i)).getUid().equals(uid)) {
                position = i;
                break;
            }
        }
        if (position >= 0 && position < items.size()) {
            // Walk back to the date header of the group
            int headerPosition;
            // Needs a header somewhere before the entry; the loop stops on the first element that
            // is not a Respiration.
            for (headerPosition = position; items.get(headerPosition) instanceof Respiration; headerPosition--) {}
            // Walk forward to the first position after the group
            int nextPosition;
            // The loop also stops at the end of the list, so the last group needs no trailing
            // header.
            for (nextPosition = position; nextPosition < items.size() && items.get(nextPosition) instanceof Respiration; nextPosition++) {}
            // The count includes the header. For example, a header at 4 with entries at 5 and 6
            // gives 7 - 4 = 3, so only the entry goes; a header at 4 with one entry at 5 gives 6 -
            // 4 = 2.
            int groupSize = nextPosition - headerPosition;
            // A header with a single entry goes away together with that entry
            if (groupSize < 3) {
                // The entry is removed before its header; removing the header first would shift
                // the entry down one place and the wrong element would be removed.
                items.remove(position);
                items.remove(headerPosition);
            } else items.remove(position);
            // Rebinds every row instead of notifying item removals.
            notifyDataSetChanged();
        }
    }

    /**
     * Header row showing the group's date.
     */
    public class DateHeader extends RecyclerView.ViewHolder {
        TextView dateView;

        DateHeader(View view) {
            super(view);
            dateView = view.findViewById(R.id.dateView);
        }

        void setHeader(String date) {
            // The group key string is parsed by Utils.getShortDate and shown through
            // Utils.formatDateGroup.
            Calendar calendar = Utils.getShortDate(date);
            dateView.setText(Utils.formatDateGroup(calendar.getTimeInMillis()));
        }
    }
}
