/*
 * Shared app constants: key strings, event names, integer codes for location, posture, units and
 * sync state, alarm intervals, and systolic and diastolic pressure bands with separate glucose
 * variants.
 */
package com.welravex.blood.helpers;

public class Constants {

    public static final String RC_ANDROID_NAME = "android_version_name";
    public static final String RC_ANDROID_CODE = "android_version_code";
    public static final String RC_NUM_COUNT_INTERSTITIAL = "num_count_interstitial";

    /**
     * Every event value starts with open_, and a constant's name need not match its value; for
     * example, EVENT_QUESTIONS is open_questions_and_suggestions.
     */
    public static final String EVENT_ALARM = "open_alarm";
    public static final String EVENT_CHRONO = "open_chrono";
    public static final String EVENT_RESPIRATION = "open_respiration";
    public static final String EVENT_CALENDAR = "open_calendar";
    public static final String EVENT_GRAPH = "open_graph";
    public static final String EVENT_WEIGHT = "open_weight";
    public static final String EVENT_CREATE_REGISTER = "open_create_register";
    public static final String EVENT_EDIT_REGISTER = "open_edit_register";

    public static final String EVENT_TABLE_AGE = "open_table_age";
    public static final String EVENT_TABLE_PULSE = "open_table_pulse";
    public static final String EVENT_TABLE_PULSE_GLUCOSE = "open_table_pulse_glucose";
    public static final String EVENT_TABLE_RESPIRATION = "open_table_respiration";
    public static final String EVENT_EXPORT_EXCEL = "open_export_excel";

    public static final String EVENT_SIGN_IN_GOOGLE = "open_sign_in_google";
    public static final String EVENT_SIGN_IN_FACEBOOK = "open_sign_in_facebook";
    public static final String EVENT_DESTROY_ACCOUNT = "open_destroy_account";
    public static final String EVENT_LOGOUT = "open_logout";
    public static final String EVENT_ABOUT = "open_about";
    public static final String EVENT_QUESTIONS = "open_questions_and_suggestions";

    /**
     * Location codes run 1 to 4 and posture codes 1 to 3, so 0 is not a code in either set.
     */
    public static final int LOCATION_ARM_LEFT = 1;
    public static final int LOCATION_ARM_RIGHT = 2;
    public static final int LOCATION_DOLL_LEFT = 3;
    public static final int LOCATION_DOLL_RIGHT = 4;

    public static final int POSTURE_VERTICAL = 1;
    public static final int POSTURE_HORIZONTAL = 2;
    public static final int POSTURE_SIT = 3;

    public static final String BLOOD = "blood";
    public static final String NAME = "name";
    public static final String ALARMS = "alarms";
    public static final String EMAIL = "email";
    public static final String PHOTO = "photo";
    public static final String AUTH = "auth";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String MIGRATION = "migration";
    public static final String TYPE_WEIGHT = "typeWeight";
    public static final String TYPE_HEIGHT = "typeHeight";
    public static final String ALERT_BLOOD_DATE = "alert_blood_date";
    public static final String ALERT_WEIGHT_DATE = "alert_weight_date";

    public static final String RATE = "rate";
    public static final String RATE_SHOW = "rate_show";
    public static final String RATE_DATE = "rate_date";

    public static final String IGNORE_VERSION = "ignore_version";

    public static final String ADS = "pd";
    public static final String ADS_ADVICE = "pd_advice";
    public static final String ADS_DATE = "pd_date";
    public static final String SHOW_INTERSTITIAL = "SHOW_INTERSTITIAL";
    public static final String TARGET_REGISTER = "target_register";

    /**
     * Each interval constant's value equals its hour count, so it can be used directly as a number
     * of hours; for example, EVERY_6_HOURS is 6.
     */
    public static final int EVERY_2_HOURS = 2;
    public static final int EVERY_4_HOURS = 4;
    public static final int EVERY_6_HOURS = 6;
    public static final int EVERY_8_HOURS = 8;
    public static final int EVERY_12_HOURS = 12;
    public static final int EVERY_24_HOURS = 24;

    /**
     * Weight and height units both use the values 1 and 2, so a unit code alone does not tell
     * weight from height.
     */
    public static final int KG = 1;
    public static final int LB = 2;

    public static final int CM = 1;
    public static final int IN = 2;

    /**
     * DISABLE and UNSYNC are both 0, so a stored 0 cannot be told apart by value; SYNC is 1.
     */
    public static final int DISABLE = 0;
    public static final int SYNC = 1;
    public static final int UNSYNC = 0;

    /**
     * Outer systolic limits, 50 to 200, which enclose the bands below.
     */
    public static final int MIN_SISTOLICA = 50;
    public static final int MAX_SISTOLICA = 200;

    /**
     * Systolic bands are contiguous with no gaps: 80–119, 120–129, 130–139, 140–179, then 180 and
     * above with no upper limit. For example, 135 falls between MIN_1 and MAX_1.
     */
    public static final int MIN_OPTIMA_SISTOLICA = 80;
    public static final int MAX_OPTIMA_SISTOLICA = 119;

    public static final int MIN_NORMAL_HIGH_SISTOLICA = 120;
    public static final int MAX_NORMAL_HIGH_SISTOLICA = 129;

    public static final int MIN_1_SISTOLICA = 130;
    public static final int MAX_1_SISTOLICA = 139;

    public static final int MIN_2_SISTOLICA = 140;
    public static final int MAX_2_SISTOLICA = 179;

    public static final int MIN_3_SISTOLICA = 180;

    /**
     * Glucose variant of the systolic limits: the outer range and optimal band are the same, but
     * the second band widens to 120–140, so the next band starts at 141.
     */
    public static final int MIN_SISTOLICA_GLUCOSE = 50;
    public static final int MAX_SISTOLICA_GLUCOSE = 200;

    public static final int MIN_OPTIMA_SISTOLICA_GLUCOSE = 80;
    public static final int MAX_OPTIMA_SISTOLICA_GLUCOSE = 119;

    public static final int MIN_NORMAL_HIGH_SISTOLICA_GLUCOSE = 120;
    public static final int MAX_NORMAL_HIGH_SISTOLICA_GLUCOSE = 140;

    /**
     * These two bands have no MAX constant; each ends just below the next MIN, so band 1 is
     * 141–179 and band 2 is 180 upward.
     */
    public static final int MIN_1_SISTOLICA_GLUCOSE = 141;
    public static final int MIN_2_SISTOLICA_GLUCOSE = 180;

    /**
     * Diastolic bands run 60–79, 80–89, 90–119, then 120 upward, inside outer limits of 30 to 150.
     * Unlike the glucose set, there is no normal-high band.
     */
    public static final int MIN_DIASTOLICA = 30;
    public static final int MAX_DIASTOLICA = 150;

    public static final int MIN_OPTIMA_DIASTOLICA = 60;
    public static final int MAX_OPTIMA_DIASTOLICA = 79;

    public static final int MIN_1_DIASTOLICA = 80;
    public static final int MAX_1_DIASTOLICA = 89;

    public static final int MIN_2_DIASTOLICA = 90;
    public static final int MAX_2_DIASTOLICA = 119;

    public static final int MIN_3_DIASTOLICA = 120;

    /**
     * Glucose diastolic bands add a normal-high band of 80–90, which pushes band 1 to 91–119 and
     * band 2 to 120 upward.
     */
    public static final int MIN_DIASTOLICA_GLUCOSE = 30;
    public static final int MAX_DIASTOLICA_GLUCOSE = 150;

    public static final int MIN_OPTIMA_DIASTOLICA_GLUCOSE = 60;
    public static final int MAX_OPTIMA_DIASTOLICA_GLUCOSE = 79;

    public static final int MIN_NORMAL_HIGH_DIASTOLICA_GLUCOSE = 80;
    public static final int MAX_NORMAL_HIGH_DIASTOLICA_GLUCOSE = 90;

    public static final int MIN_1_DIASTOLICA_GLUCOSE = 91;
    public static final int MIN_2_DIASTOLICA_GLUCOSE = 120;

    public static final String KEY_TERMS = "terms";

    public static final int NUM_SHOW_INTERSTITIAL = 6;

}
