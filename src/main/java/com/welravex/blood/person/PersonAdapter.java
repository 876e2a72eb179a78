/*
 * Shows a list of people, each row with an avatar, a name and optional edit and delete icons.
 * Tapping a name rewrites the selected flag in the local ObjectBox store and asks the hosting
 * activity to switch user. Deleting goes through a confirmation dialog and then a connectivity
 * check. A synced person is first removed through FirebaseManager when the "auth" preference is
 * set. deleteItem then removes the person and their Blood, Chrono and Respiration records locally
 * and refreshes MainActivity. Edit and delete cast the context to MainActivity, so that host is
 * required, while name taps also accept BloodCreateActivity.
 */
package com.welravex.blood.person;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravex.blood.R;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.BloodCreateActivity;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import io.objectbox.Box;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.Register> {

    private static final String TAG = "PersonAdapter";

    /**
     * Used for resources, the inflater and dialogs, and cast to the hosting activity for
     * callbacks.
     */
    private Context context;

    private List<Person> items;

    private LayoutInflater layoutInflater;

    /**
     * Decides, on every bind, whether the edit and delete icons are shown.
     */
    private boolean showButton;

    @NonNull
    @Override
    public Register onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout params resolve.
        return new Register(layoutInflater.inflate(R.layout.item_person, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Register holder, int position) {
        holder.setData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The list is kept by reference, so later changes to it show only after a notify call on the
     * adapter.
     */
    public PersonAdapter(Context context, List<Person> items, boolean showButton) {
        this.context = context;
        this.items = items;
        this.showButton = showButton;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Click listeners are set once here, but they read the person field that setData replaces on
     * each bind, so a recycled row acts on the person it currently shows.
     */
    public class Register extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView name;
        private ImageView edit;
        private ImageView delete;
        private Person person;

        Register(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            edit = itemView.findViewById(R.id.edit);
            edit.setOnClickListener(view -> edit());
            delete = itemView.findViewById(R.id.delete);
            delete.setOnClickListener(view -> delete());
        }

        public void setData(Person person) {
            this.person = person;
            // The avatar string is used as a drawable resource name; getIdentifier returns 0 when
            // no drawable has that name.
            avatar.setImageResource(context.getResources().getIdentifier(person.getAvatar(),
                    "drawable", context.getPackageName()));
            name.setText(person.getName());

            // Tapping the name makes this person the only selected one
            name.setOnClickListener(view -> {
                // All stored people are cleared and saved first, then the tapped one is saved as
                // selected; in the reverse order the bulk put would overwrite the new flag with
                // false.
                Box<Person> personBox = ObjectBox.boxStore.boxFor(Person.class);
                List<Person> people = personBox.query().build().find();
                for (Person other: people) {
                    other.setSelected(false);
                }
                personBox.put(people);
                person.setSelected(true);
                personBox.put(person);

                // Any other host gets no callback; the selection is still stored.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).changeUser();
                } else if (context instanceof BloodCreateActivity) {
                    ((BloodCreateActivity) context).changeUser();
                }
            });

            // Both branches set visibility because a recycled row may carry the other state.
            if (showButton) {
                edit.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            } else {
                edit.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }
        }

        /**
         * Needs a MainActivity host; the person's current fields are handed over to prefill the
         * edit screen.
         */
        public void edit() {
            ((MainActivity) context).editUser(person.getUuid(), person.getName(),
                    person.getAvatar(), person.diabetic, true);
        }

        public void delete() {
            dialogDelete(person);
        }
    }

    /**
     * Deletes only after confirmation; the progress dialog opened here is closed by deleteItem on
     * success or by the failure branches.
     */
    private void dialogDelete(final Person person) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.message_delete_register_title);
        dialog.setMessage(R.string.message_delete_user_description);
        dialog.setPositiveButton(R.string.button_delete, (dialogInterface, i) -> {
            ((MainActivity) context).showProgressDialog();
            ((MainActivity) context).updateProgress(R.string.dialog_deleting);
            InternetTask.newInstance(isConnected -> {
                if (isConnected) {
                    // Online, a remote delete is attempted only for a synced person while "auth"
                    // is set; every other case deletes locally at once.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (person.isSync()) {
                            FirebaseManager.shared.deletePerson(person.getUuid(), delete -> {
                                // On remote failure the local records stay, and the progress is
                                // hidden with an error toast.
                                if (delete) deleteItem(person.getUuid());
                                else {
                                    ((MainActivity) context).hideProgressDialog();
                                    Utils.makeToast(R.string.message_error_person);
                                }
                            });
                        } else deleteItem(person.getUuid());
                    } else deleteItem(person.getUuid());
                } else {
                    // Offline, a synced person under "auth" cannot be deleted and is kept;
                    // unsynced or signed-out cases delete locally.
                    if (Utils.getPreferencesBoolean("auth")) {
                        if (person.isSync()) {
                            ((MainActivity) context).hideProgressDialog();
                            Toast.makeText(context, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                        } else deleteItem(person.getUuid());
                    } else deleteItem(person.getUuid());
                }
            }).execute();
        });
        // Cancel only dismisses the dialog.
        dialog.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {

        });
        dialog.create().show();
    }

    /**
     * The Person row is matched by uuid and the Blood, Chrono and Respiration rows by userUID, so
     * all of that person's data goes. The items list is not edited here; the screen is refreshed
     * through the MainActivity calls.
     */
    private void deleteItem(String uuid) {
        ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, uuid)
                .build().remove();
        ObjectBox.boxStore.boxFor(Blood.class).query().equal(Blood_.userUID, uuid)
                .build().remove();
        ObjectBox.boxStore.boxFor(Chrono.class).query().equal(Chrono_.userUID, uuid)
                .build().remove();
        ObjectBox.boxStore.boxFor(Respiration.class).query().equal(Respiration_.userUID, uuid)
                .build().remove();
        ((MainActivity) context).hideProgressDialog();
        ((MainActivity) context).openChange();
        ((MainActivity) context).reBuildFragment();
    }
}
