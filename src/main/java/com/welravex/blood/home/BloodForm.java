/*
 * The reading form that BloodCreateActivity and BloodEditActivity share (activity_blood_create):
 * systolic and diastolic steppers, pulse, weight, posture, location and comment. show() fills the
 * controls from a Blood and read() writes them back into one. The weight is typed in the unit of
 * the weight setting (Utils.getTypeWeight) but stored in kilograms, with typeWeight naming the
 * unit, which is how BloodAdapter, ExportExcel and WeightFragment read it. save() is the common
 * end of both screens.
 */
package com.welravex.blood.home;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welravex.blood.R;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.CustomDoubleEditText;
import com.welravex.blood.helpers.CustomEditText;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.helpers.ValueRangePulse;

import org.greenrobot.eventbus.EventBus;

class BloodForm {

    /**
     * Pounds per kilogram, as in ExportExcel and WeightFragment.
     */
    private static final double LIBRA = 2.20462;

    private ValueRangePulse sistolica;
    private ValueRangePulse diastolica;
    private CustomEditText pulse;
    private CustomDoubleEditText weight;
    private RadioGroup posture;
    private RadioGroup location;
    private EditText comment;

    /**
     * Constants.KG or Constants.LB; an unknown setting counts as pounds, as in the readers.
     */
    private int typeWeight;

    BloodForm(Activity activity) {
        sistolica = activity.findViewById(R.id.sistolica);
        diastolica = activity.findViewById(R.id.diastolica);
        pulse = activity.findViewById(R.id.pulse);
        weight = activity.findViewById(R.id.weight);
        posture = activity.findViewById(R.id.posture);
        location = activity.findViewById(R.id.location);
        comment = activity.findViewById(R.id.comment);

        typeWeight = Utils.getTypeWeight() == Constants.KG ? Constants.KG : Constants.LB;
        TextInputLayout weightLayout = activity.findViewById(R.id.weightLayout);
        weightLayout.setHint(activity.getString(typeWeight == Constants.KG
                ? R.string.blood_weight_kg : R.string.blood_weight_lb));
    }

    /**
     * setData picks each stepper's range and, by the diabetic flag, the bands setValue colours by.
     */
    private void setScale(boolean diabetic, int sist, int diast) {
        sistolica.setData(R.string.register_pulse_sistolica, diabetic, true);
        sistolica.setValue(sist);
        diastolica.setData(R.string.register_pulse_diastolica, diabetic, false);
        diastolica.setValue(diast);
    }

    /**
     * Keeps the shown values and colours them by another person's scale.
     */
    void changeScale(boolean diabetic) {
        setScale(diabetic, sistolica.getValue(), diastolica.getValue());
    }

    /**
     * A pulse or weight of 0 means none was entered, so its field stays empty.
     */
    void show(Blood blood, boolean diabetic) {
        setScale(diabetic, blood.getSistolica(), blood.getDiastolica());
        if (blood.getPulse() > 0) pulse.setValue(blood.getPulse());
        if (blood.getWeight() > 0) {
            weight.setValue(typeWeight == Constants.KG ? blood.getWeight() : blood.getWeight() * LIBRA);
        }
        check(posture, blood.getPosture());
        check(location, blood.getLocation());
        // BloodAdapter hides the literal "null" too (rows from the old database)
        if (blood.getComment() != null && !blood.getComment().equals("null")) {
            comment.setText(blood.getComment());
        }
    }

    /**
     * Posture and location come from the tag of the checked radio button (Constants codes); none
     * checked stores 0.
     */
    void read(Blood blood) {
        blood.setSistolica(sistolica.getValue());
        blood.setDiastolica(diastolica.getValue());
        blood.setPulse(pulse.getValue());
        blood.setWeight(typeWeight == Constants.KG ? weight.getValue() : weight.getValue() / LIBRA);
        blood.setTypeWeight(typeWeight);
        blood.setPosture(checked(posture));
        blood.setLocation(checked(location));
        blood.setComment(comment.getText().toString().trim());
    }

    /**
     * Writes the form into the reading and stores it unsynced; it is uploaded when online and
     * signed in, else FirebaseManager.pendingSyncBloods sends it later. Then Refresh reloads the
     * lists and the screen closes.
     */
    void save(Activity activity, Blood blood) {
        read(blood);
        blood.sync = false;
        ObjectBox.boxStore.boxFor(Blood.class).put(blood);

        InternetTask.newInstance(success -> {
            if (success && Utils.getPreferencesBoolean("auth")) {
                FirebaseManager.shared.addBlood(blood);
            }
        }).execute();

        EventBus.getDefault().post(new Refresh());
        Utils.hideSoftKeyboard(activity);
        activity.finish();
    }

    private void check(RadioGroup group, int code) {
        RadioButton button = group.findViewWithTag(String.valueOf(code));
        if (button != null) button.setChecked(true);
    }

    private int checked(RadioGroup group) {
        RadioButton button = group.findViewById(group.getCheckedRadioButtonId());
        return button != null ? Integer.parseInt((String) button.getTag()) : 0;
    }
}
