/*
 * Shows the stored alarms in a RecyclerView and lets the user switch each one on or off or delete
 * it. onBindViewHolder hands each Alarm to an Alarms holder, which turns the 24-hour time into a
 * 12-hour label with an enlarged number part, fills in message, interval and comment, and wires
 * the switch. Flipping the switch sends a CREATE or CANCEL intent to AlarmService keyed by the
 * alarm id, then saves the new repeat flag through ObjectBox. The delete button opens a
 * confirmation dialog that removes the alarm from the box, sends CANCEL and posts a Refresh event
 * on EventBus; the adapter itself never edits its list.
 */
package com.welravex.blood.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.ObjectBox;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.Alarms> {

    private final static String TAG = "AlarmAdapter";
    /**
     * Used for inflating rows, building the delete dialog, reading string resources and starting
     * AlarmService.
     */
    private Context context;
    /**
     * Rows are shown in list order, and position indexes straight into this list.
     */
    private List<Alarm> items;
    private LayoutInflater layoutInflater;

    /**
     * Package-private, so only classes in the alarm package can build the adapter.
     */
    AlarmAdapter(Context context, List<Alarm> items) {
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public Alarms onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params resolve against the RecyclerView, and
        // false leaves attaching to the RecyclerView.
        return new Alarms(layoutInflater.inflate(R.layout.item_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Alarms holder, int position) {
        final Alarm item = items.get(position);
        // drop the listener of a recycled holder so setData does not toggle its previous alarm
        holder.switchActive.setOnCheckedChangeListener(null);
        holder.setData(item);
        // The listener is attached only after setData, so the programmatic setChecked there fires
        // neither CREATE nor CANCEL for this item.
        holder.switchActive.setOnCheckedChangeListener((compoundButton, isChecked) -> holder.state(item, isChecked));
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list, so changes to it show only after the adapter is
        // notified elsewhere.
        return items.size();
    }

    /**
     * Deletion happens only on the positive button; until then nothing is removed or cancelled.
     */
    private void dialogDelete(long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_delete_alarm_title);
        builder.setMessage(R.string.message_delete_alarm_description);
        builder.setPositiveButton(R.string.button_delete, (dialog, which) -> {
            // Removes the stored alarm by its id; the adapter's own list still holds the item, so
            // the Refresh post below is what lets a subscriber reload the rows.
            ObjectBox.boxStore.boxFor(Alarm.class).remove(id);
            Intent intent = new Intent(context, AlarmService.class);
            intent.setAction("CANCEL");
            // The service gets the alarm id narrowed to int under the notificationID key, the same
            // key state uses for CREATE and CANCEL.
            intent.putExtra("notificationID", (int) id);
            // From Android O on, services started from the background must go through
            // startForegroundService, and the started service must then call startForeground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                ContextCompat.startForegroundService(context, intent);
            }
            EventBus.getDefault().post(new Refresh());
        });
        // The empty listener only closes the dialog and leaves the alarm untouched.
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {

        });
        builder.create().show();
    }

    /**
     * Holds one row's views and the Alarm it was last bound to, which delete reads.
     */
    public class Alarms extends RecyclerView.ViewHolder {

        private TextView message, time, comment, interval;
        private Switch switchActive;
        private View cardComment, editButton, deleteButton, shareButton;
        private Alarm alarm;

        private Alarms(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time);
            comment = itemView.findViewById(R.id.comment);
            switchActive = itemView.findViewById(R.id.alarmActive);
            cardComment = itemView.findViewById(R.id.cardComment);
            interval = itemView.findViewById(R.id.interval);
            editButton = itemView.findViewById(R.id.editButton);
            // Rows in this list offer no edit action, so the button stays hidden.
            editButton.setVisibility(View.GONE);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            // The click acts on whichever alarm setData bound last, so a recycled holder deletes
            // its current alarm.
            deleteButton.setOnClickListener(view -> delete());
            shareButton = itemView.findViewById(R.id.shareButton);
            // Sharing is not offered in this list either.
            shareButton.setVisibility(View.GONE);
        }

        public void setData(Alarm alarm) {
            // Kept for delete, which needs the id of the alarm now on screen.
            this.alarm = alarm;

            // get am or pm
            if (alarm.getHour() >= 0 && alarm.getHour() <= 11) {
                if (alarm.getHour() == 0) {
                    String timeTag;
                    // Minutes 0 to 9 get a leading zero, so minute 5 shows as "05" and the
                    // hour:minute part has a fixed length for its hour.
                    if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                        timeTag = "12:" + "0" + alarm.getMinute() + " AM";
                    } else {
                        timeTag = "12:" + alarm.getMinute() + " AM";
                    }
                    SpannableString spannableString = new SpannableString(timeTag);
                    // The span end is 5 because "12:mm" is always five characters.
                    spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                    time.setText(spannableString);
                } else if (alarm.getHour() >= 1 && alarm.getHour() <= 9) {
                    String timeTag;
                    if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                        timeTag = alarm.getHour() + ":0" + alarm.getMinute() + " AM";
                    } else {
                        timeTag = alarm.getHour() + ":" + alarm.getMinute() + " AM";
                    }
                    SpannableString spannableString = new SpannableString(timeTag);
                    // A one-digit hour gives four characters before the space, so hour 7 and
                    // minute 30 give "7:30 AM" and the span ends at 4.
                    spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                    time.setText(spannableString);
                } else {
                    String timeTag;
                    if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                        timeTag = alarm.getHour() + ":0" + alarm.getMinute() + " AM";
                    } else {
                        timeTag = alarm.getHour() + ":" + alarm.getMinute() + " AM";
                    }
                    SpannableString spannableString = new SpannableString(timeTag);
                    // Hours 10 and 11 have two digits, so "10:05 AM" needs the span to end at 5.
                    spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                    time.setText(spannableString);
                }
            } else {

                // set hour
                switch (alarm.getHour()) {
                    case 12: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "12:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "12:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        time.setText(spannableString);
                        break;
                    }
                    // Hours 13 to 21 map to one-digit hours, so their spans end at 4.
                    case 13: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "1:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "1:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 14: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "2:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "2:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 15: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "3:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "3:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 16: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "4:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "4:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 17: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "5:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "5:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 18: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "6:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "6:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 19: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "7:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "7:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 20: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "8:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "8:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 21: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "9:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "9:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        time.setText(spannableString);
                        break;
                    }
                    // Hours 22 and 23 map to 10 and 11, so the span grows to 5 characters again.
                    case 22: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "10:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "10:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        time.setText(spannableString);
                        break;
                    }
                    case 23: {
                        String timeTag;
                        if (alarm.getMinute() >= 0 && alarm.getMinute() <= 9) {
                            timeTag = "11:" + "0" + alarm.getMinute() + " PM";
                        } else {
                            timeTag = "11:" + alarm.getMinute() + " PM";
                        }
                        SpannableString spannableString = new SpannableString(timeTag);
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        time.setText(spannableString);
                        break;
                    }
                }
            }

            // The interval number is put into a localized format string rather than joined to
            // text.
            interval.setText(String.format(context.getString(R.string.alarm_interval), alarm.getInterval()));

            message.setText(alarm.getMessage());

            // Only repeat equal to 1 shows the alarm as active; any other value leaves the switch
            // off.
            switchActive.setChecked(alarm.getRepeat() == 1);

            // The comment card is hidden when the comment is null or empty, so a recycled row
            // never shows an earlier alarm's comment card; the text is set only when the card is
            // shown.
            if (alarm.getComment() == null || alarm.getComment().isEmpty()) {
                cardComment.setVisibility(View.GONE);
            } else {
                comment.setText(alarm.getComment());
                cardComment.setVisibility(View.VISIBLE);
            }

        }

        /**
         * The service is told first, and then the new repeat flag is saved; because put reuses the
         * alarm's id, it updates the stored row rather than adding one.
         */
        public void state(Alarm item, boolean isChecked) {
            if (!isChecked) {
                Intent intent = new Intent(context, AlarmService.class);
                intent.setAction("CANCEL");
                // The same notificationID key as dialogDelete, so CREATE and CANCEL refer to one
                // alarm through its int-narrowed id.
                intent.putExtra("notificationID", (int) item.getId());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
                // Stored as 0 so that setData shows the switch off the next time this alarm is
                // bound.
                item.repeat = 0;
                ObjectBox.boxStore.boxFor(Alarm.class).put(item);
            } else {
                Intent intent = new Intent(context, AlarmService.class);
                intent.setAction("CREATE");
                intent.putExtra("notificationID", (int) item.getId());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
                // Stored as 1, the one value setData treats as active.
                item.repeat = 1;
                ObjectBox.boxStore.boxFor(Alarm.class).put(item);
            }
        }

        /**
         * Only asks for confirmation; the removal and CANCEL happen in the dialog's positive
         * button.
         */
        public void delete() {
            dialogDelete(alarm.getId());
        }
    }

}
