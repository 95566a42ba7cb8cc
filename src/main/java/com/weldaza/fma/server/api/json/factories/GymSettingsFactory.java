/*
 * Builds a GymSettings model from a JSON object of gym configuration flags and values. A single
 * shared instance from getFactory is the entry point, and its create method reads each known key
 * in turn. It calls the matching setter only when the key is present and not JSON null, so absent
 * keys leave whatever the model holds after construction. Most keys are numeric flags turned into
 * booleans by testing for a value above zero. A few are plain integers or strings, two are mapped
 * onto enum values, one is split into an array and two are decrypted before storing.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.util.SecureCryptUtil;
import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;

/**
 * Implements ModelFactory for GymSettings and holds no instance fields, so separate calls to
 * create share no state beyond the JSON object each one is given.
 */
public class GymSettingsFactory implements ModelFactory<com.weldaza.fma.model.GymSettings> {

    /**
     * Key strings for the incoming JSON. Each must match the JSON key text exactly, because create
     * looks values up by these strings; a mismatch leaves the field unset and raises no error.
     */
    private static final String INSTRUCTOR_NAME_JSON_FIELD = "instructor_name";
    private static final String SPACES_AVAILABLE_JSON_FIELD = "spaces_available";
    /**
     * The key text is spelled class_lenght. Renaming the constant is harmless, but changing the
     * string changes which JSON key is read.
     */
    private static final String CLASS_LENGHT_JSON_FIELD = "class_lenght";
    private static final String ALLOW_MOBILE_SIGNUP_JSON_FIELD = "allow_mobile_signup";
    private static final String RECURRING_RESERVATION_JSON_FIELD = "recurring_reservation";
    private static final String ANDROID_ENABLED_JSON_FIELD = "android_enabled";
    private static final String BARCODE_TYPE_JSON_FIELD = "barcode_type";
    private static final String GET_SERVICES_SORT_ORDER_JSON_FIELD = "get_services_sort_order";
    private static final String SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD = "service_categories_ids_filter";
    private static final String FEEDBACK_EMAIL = "feedback_email";
    private static final String ENABLE_WORKSHOPS_JSON_FIELD = "enable_workshops";
    private static final String ENABLE_APPOINTMENTS_JSON_FIELD = "enable_appointments";
    private static final String ENABLE_CLASSES_JSON_FIELD = "enable_classes";
    private static final String ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD = "enable_my_info_appointments";
    private static final String GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD = "group_appointments_programs";
    private static final String SORT_APPOINTMENTS_BY_DATE_JSON_FIELD = "sort_appointments_by_date";
    private static final String ENABLE_BUY_SERVICES_TAB_JSON_FIELD = "enable_buy_services_tab";
    private static final String ENABLE_WHATSHOT_TAB_JSON_FIELD = "enable_whatshot_tab";
    private static final String APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD = "appointments_description_lines";
    private static final String FORCE_API_PAYMENTS_JSON_FIELD = "force_api_payments";
    private static final String SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD = "show_workshops_in_classes_tab";
    private static final String HIDE_USER_PHOTO_JSON_FIELD = "hide_user_photo";
    private static final String HIDE_ID_CARD_JSON_FIELD = "hide_id_card";
    private static final String ALLOW_EDIT_PROFILE_JSON_FIELD = "allow_edit_profile";
    private static final String HIDE_MY_WAITLISTS_JSON_FIELD = "hide_my_waitlists";
    private static final String HIDE_MY_PURCHASES_JSON_FIELD = "hide_my_purchases";
    private static final String HIDE_MY_ACCOUNT_JSON_FIELD = "hide_my_account";
    private static final String HIDE_MY_ATTENDANCE_JSON_FIELD = "hide_my_attendance";
    private static final String ENABLE_CREATE_ACCOUNT_JSON_FIELD = "enable_create_account";
    private static final String ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD = "allow_workshops_sign_up";
    private static final String PERKVILLE_BUSINESS_ID_JSON_FIELD = "perkville_business_id";
    private static final String PERKVILLE_USERNAME_JSON_FIELD = "perkville_username";
    private static final String PERKVILLE_PASSWORD_JSON_FIELD = "perkville_password";
    private static final String HIDE_MY_PROFILE_JSON_FIELD = "hide_my_profile";
    private static final String SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD = "send_location_id_on_checkout";
    private static final String DISABLE_CC_PAYMENTS_JSON_FIELD = "disable_cc_payments";
    private static final String SHOW_QUICK_PICKER_JSON_FIELD = "show_quick_picker";
    private static final String HIDE_MAP_JSON_FIELD = "hide_map";
    private static final String APPOINTMENTS_DAYS_AHEAD_JSON_FIELD = "appointments_days_ahead";
    private static final String USE_SSL_PINNING_JSON_FIELD = "use_ssl_pinning";
    private static final String HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD = "hide_waitlist_confirm_info";
    /**
     * Despite the INFO in the constant name, the key read is hide_login; the constant for
     * allow_appointment_signup two lines below follows the same naming.
     */
    private static final String HIDE_LOGIN_INFO_JSON_FIELD = "hide_login";
    private static final String HIDE_FACEBOOK_LOGIN_JSON_FIELD = "hide_facebook_login";
    private static final String ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD = "allow_appointment_signup";
    private static final String DISABLE_MBO_TABS_CLASSES_JSON_FIELD = "disable_mbo_tabs_classes";
    private static final String DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD = "disable_mbo_tabs_appointments";
    private static final String DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD = "disable_mbo_tabs_workshops";
    private static final String CLASSES_DAYS_AHEAD_JSON_FIELD = "classes_days_ahead";

    /**
     * Created eagerly when the class loads, so getFactory never returns null and every caller of
     * getFactory receives this same instance.
     */
    private static GymSettingsFactory factory = new GymSettingsFactory();
    /**
     * gets factory for creating Gym Setting objects from json representation
     * @return factory object
     */
    public static GymSettingsFactory getFactory() {
        return factory;
    }
    
    /**
     * creates a new gym setting object
     * @param json
     * @return gym settings model object
     */
    @Override
    public GymSettings create(JSONObject json) {

        // Stays null when no JSON is given, and that null is what create returns for a null
        // argument, so callers must handle a null model.
        GymSettings model = null;

        if (json != null) {

            // A new model is made on each call, so values from one JSON never carry into another;
            // any key skipped below keeps the model's own default.
            model = new GymSettings();

            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case skips the setter entirely instead of setting false.
            if (!json.isNull(INSTRUCTOR_NAME_JSON_FIELD)) {
                // optInt yields 0 when the value is neither a number nor a string that parses as
                // one, and it truncates decimals, so bad input reads as false below rather than
                // throwing.
                int num = json.optInt(INSTRUCTOR_NAME_JSON_FIELD);

                Boolean val = false;

                // Any value above zero counts as true: 1 or "2" gives true, while 0, -1 or 0.5
                // (truncated to 0) give false. The same test is repeated for every numeric flag in
                // this method.
                if (num > 0) {
                    val = true;
                }

                model.setInstructorNameAvailable(val);
            }

            if (!json.isNull(SPACES_AVAILABLE_JSON_FIELD)) {
                int num = json.optInt(SPACES_AVAILABLE_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setSpaceInClassAvailable(val);
            }

            // Read with the class_lenght key text from the constant; a JSON object that spells the
            // key any other way leaves class duration availability untouched.
            if (!json.isNull(CLASS_LENGHT_JSON_FIELD)) {
                int num = json.optInt(CLASS_LENGHT_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setClassDurationAvailable(val);
            }

            // Same flag pattern as above: for example allow_mobile_signup of 1 sets
            // allowMobileSignup to true, and a value of 0 explicitly sets it to false rather than
            // leaving it alone.
            if (!json.isNull(ALLOW_MOBILE_SIGNUP_JSON_FIELD)) {
                int num = json.optInt(ALLOW_MOBILE_SIGNUP_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setAllowMobileSignup(val);
            }

            if (!json.isNull(RECURRING_RESERVATION_JSON_FIELD)) {
                int num = json.optInt(RECURRING_RESERVATION_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setRecurringReservations(val);
            }

            if (!json.isNull(ANDROID_ENABLED_JSON_FIELD)) {
                int num = json.optInt(ANDROID_ENABLED_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setAndroidEnabled(val);
            }

            // Maps the lowercase barcode name to a ZXing BarcodeFormat. Only four names are
            // recognised, and the model always receives some format once the key is present.
            if (!json.isNull(BARCODE_TYPE_JSON_FIELD)) {
                String barcodeTypeName = json.optString(BARCODE_TYPE_JSON_FIELD);
                // CODE_39 is the fallback. Any name not matched below, including different casing
                // such as CODE128, ends up as CODE_39 rather than leaving the barcode type unset.
                BarcodeFormat type = BarcodeFormat.CODE_39;
                // The comparisons are exact and case-sensitive, and the literal goes first so
                // equals is called on a constant. Supporting another format means adding a branch
                // with its exact name.
                if ("code39".equals(barcodeTypeName)) {
                    type = BarcodeFormat.CODE_39;
                } else if ("code128".equals(barcodeTypeName)) {
                    type = BarcodeFormat.CODE_128;
                } else if("ean8".equals(barcodeTypeName)) {
					type = BarcodeFormat.EAN_8;
				} else if ("ean13".equals(barcodeTypeName)) {
					type = BarcodeFormat.EAN_13;
				}
                model.setBarcodeType(type);
            }

            // Turns the sort order name into a GetServicesSortOrder in the same way as the barcode
            // type, with a default that applies before any match is tried.
            if (!json.isNull(GET_SERVICES_SORT_ORDER_JSON_FIELD)) {
                String sortOrderName = json.optString(GET_SERVICES_SORT_ORDER_JSON_FIELD);
                // PRICE_ASC is the fallback for any unrecognised name. For example, "price" and
                // "Price_Desc" both give PRICE_ASC, and only the exact text "price_desc" gives
                // PRICE_DESC.
                GetServicesSortOrder type = GetServicesSortOrder.PRICE_ASC;
                if ("alphabetically".equals(sortOrderName)) {
                    type = GetServicesSortOrder.ALPHABETICALLY;
                } else if ("price_asc".equals(sortOrderName)) {
                    type = GetServicesSortOrder.PRICE_ASC;
                } else if ("price_desc".equals(sortOrderName)) {
                    type = GetServicesSortOrder.PRICE_DESC;
                }
                model.setGetServicesSortOrder(type);
            }

            if (!json.isNull(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD)) {
                // Splits on commas with no trimming, so "3,7,12" gives three entries, and "3, 7"
                // gives "3" and " 7" with a leading space. String.split also drops trailing empty
                // entries, so "3,7," gives just two. A numeric JSON value is read through
                // optString as its text, so 5 becomes the single entry "5".
                model.setServiceCategoriesIdsFilter(json.optString(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD).split(","));
            }

            if (!json.isNull(FEEDBACK_EMAIL)) {
                // Stored exactly as received; no format check or trimming is applied here.
                model.setFeedbackEmail(json.optString(FEEDBACK_EMAIL));
            }

            // Section switches are read like the flags above: a value of 1 enables the section and
            // 0 disables it, while a missing key changes nothing on the model.
            if (!json.isNull(ENABLE_WORKSHOPS_JSON_FIELD)) {
                int num = json.optInt(ENABLE_WORKSHOPS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableWorkshops(val);
            }

            if (!json.isNull(ENABLE_APPOINTMENTS_JSON_FIELD)) {
                int num = json.optInt(ENABLE_APPOINTMENTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableAppointments(val);
            }

            if (!json.isNull(ENABLE_CLASSES_JSON_FIELD)) {
                int num = json.optInt(ENABLE_CLASSES_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableClasses(val);
            }

            if (!json.isNull(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD)) {
                int num = json.optInt(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableMyInfoAppointments(val);
            }

            if (!json.isNull(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD)) {
                int num = json.optInt(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setGroupAppointmentsPrograms(val);
            }

            if (!json.isNull(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD)) {
                int num = json.optInt(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setSortAppointmentsByDate(val);
            }

            if (!json.isNull(ENABLE_BUY_SERVICES_TAB_JSON_FIELD)) {
                int num = json.optInt(ENABLE_BUY_SERVICES_TAB_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableBuyServicesTab(val);
            }

            if (!json.isNull(ENABLE_WHATSHOT_TAB_JSON_FIELD)) {
                int num = json.optInt(ENABLE_WHATSHOT_TAB_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableWhatshotTab(val);
            }

            // A plain count rather than a flag. The integer from optInt is stored unchanged, so 0
            // and negative values pass through, and a non-numeric value becomes 0.
            if (!json.isNull(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD)) {
                int num = json.optInt(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD);

                model.setAppointmentsDescriptionLines(num);
            }

            if (!json.isNull(FORCE_API_PAYMENTS_JSON_FIELD)) {
                int num = json.optInt(FORCE_API_PAYMENTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setForceAPIPayments(val);
            }

            if (!json.isNull(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD)) {
                int num = json.optInt(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setShowWorkshopsInClassesTab(val);
            }

            // The hide flags use the same positive-number test. For example, hide_user_photo of 1
            // sets hideUserPhoto to true, and true means hiding rather than showing.
            if (!json.isNull(HIDE_USER_PHOTO_JSON_FIELD)) {
                int num = json.optInt(HIDE_USER_PHOTO_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideUserPhoto(val);
            }

            if (!json.isNull(HIDE_ID_CARD_JSON_FIELD)) {
                int num = json.optInt(HIDE_ID_CARD_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideIdCard(val);
            }

            if (!json.isNull(ALLOW_EDIT_PROFILE_JSON_FIELD)) {
                int num = json.optInt(ALLOW_EDIT_PROFILE_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setAllowEditProfile(val);
            }

            if (!json.isNull(HIDE_MY_WAITLISTS_JSON_FIELD)) {
                int num = json.optInt(HIDE_MY_WAITLISTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMyWaitlists(val);
            }

            if (!json.isNull(HIDE_MY_PURCHASES_JSON_FIELD)) {
                int num = json.optInt(HIDE_MY_PURCHASES_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMyPurchases(val);
            }

            if (!json.isNull(HIDE_MY_ACCOUNT_JSON_FIELD)) {
                int num = json.optInt(HIDE_MY_ACCOUNT_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMyAccount(val);
            }

            if (!json.isNull(HIDE_MY_ATTENDANCE_JSON_FIELD)) {
                int num = json.optInt(HIDE_MY_ATTENDANCE_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMyAttendance(val);
            }

            if (!json.isNull(ENABLE_CREATE_ACCOUNT_JSON_FIELD)) {
                int num = json.optInt(ENABLE_CREATE_ACCOUNT_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setEnableCreateAccount(val);
            }

            if (!json.isNull(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD)) {
                int num = json.optInt(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setAllowWorkshopsSignUp(val);
            }

            // Stored as an integer identifier. A numeric string such as "42" is parsed to 42 by
            // optInt, while text that is not a number becomes 0.
            if (!json.isNull(PERKVILLE_BUSINESS_ID_JSON_FIELD)) {
                int num = json.optInt(PERKVILLE_BUSINESS_ID_JSON_FIELD);

                model.setPerkvilleBusinessID(num);
            }

            if (!json.isNull(PERKVILLE_USERNAME_JSON_FIELD)) {
                // The JSON carries this value encrypted. It is passed to SecureCryptUtil.decrypt
                // with the key literal below, and the returned text is what the model stores.
                String encryptedUsername = json.optString(PERKVILLE_USERNAME_JSON_FIELD);
                model.setPerkvilleUsername(SecureCryptUtil.decrypt(encryptedUsername, "YOUR_CRYPT_KEY_HERE"));
            }

            if (!json.isNull(PERKVILLE_PASSWORD_JSON_FIELD)) {
                String encryptedPassword = json.optString(PERKVILLE_PASSWORD_JSON_FIELD);
                // Uses the same decrypt call and the same key literal as the username, so both
                // lines must change together if the key or the scheme changes.
                model.setPerkvillePassword(SecureCryptUtil.decrypt(encryptedPassword, "YOUR_CRYPT_KEY_HERE"));
            }

            if (!json.isNull(HIDE_MY_PROFILE_JSON_FIELD)) {
                int num = json.optInt(HIDE_MY_PROFILE_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMyProfile(val);
            }

            if (!json.isNull(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD)) {
                int num = json.optInt(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setSendLocationIDOnCheckout(val);
            }

            // A flag of 2 or more behaves the same as 1, since only whether the number is above
            // zero is tested.
            if (!json.isNull(DISABLE_CC_PAYMENTS_JSON_FIELD)) {
                int num = json.optInt(DISABLE_CC_PAYMENTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setDisableCCPayments(val);
            }

            if (!json.isNull(SHOW_QUICK_PICKER_JSON_FIELD)) {
                int num = json.optInt(SHOW_QUICK_PICKER_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setShowQuickPicker(val);
            }

            if (!json.isNull(HIDE_MAP_JSON_FIELD)) {
                int num = json.optInt(HIDE_MAP_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideMap(val);
            }

            // Day counts are stored as read, with no lower or upper bound applied here;
            // classes_days_ahead at the end is handled the same way.
            if (!json.isNull(APPOINTMENTS_DAYS_AHEAD_JSON_FIELD)) {
                int num = json.optInt(APPOINTMENTS_DAYS_AHEAD_JSON_FIELD);

                model.setAppointmentsDaysAhead(num);
            }

            if (!json.isNull(USE_SSL_PINNING_JSON_FIELD)) {
                int num = json.optInt(USE_SSL_PINNING_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setUseSSLPinning(val);
            }

            if (!json.isNull(HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD)) {
                int num = json.optInt(HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideWaitlistConfirmInfo(val);
            }

            if (!json.isNull(HIDE_LOGIN_INFO_JSON_FIELD)) {
                int num = json.optInt(HIDE_LOGIN_INFO_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideLogin(val);
            }

            if (!json.isNull(HIDE_FACEBOOK_LOGIN_JSON_FIELD)) {
                int num = json.optInt(HIDE_FACEBOOK_LOGIN_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setHideFacebookLogin(val);
            }

            // The key allow_appointment_signup is stored through setAllowAppointmentsSignUp; the
            // key and the setter use different singular and plural forms.
            if (!json.isNull(ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD)) {
                int num = json.optInt(ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setAllowAppointmentsSignUp(val);
            }


            // Three separate tab flags follow, one each for classes, appointments and workshops.
            // Each is independent, so setting one leaves the other two at whatever their own keys
            // or the model's defaults give.
            if (!json.isNull(DISABLE_MBO_TABS_CLASSES_JSON_FIELD)) {
                int num = json.optInt(DISABLE_MBO_TABS_CLASSES_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setDisableMBOTabsClasses(val);
            }

            if (!json.isNull(DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD)) {
                int num = json.optInt(DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setDisableMBOTabsAppointments(val);
            }

            if (!json.isNull(DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD)) {
                int num = json.optInt(DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD);

                Boolean val = false;

                if (num > 0) {
                    val = true;
                }

                model.setDisableMBOTabsWorkshops(val);
            }

            // Like the appointments day count, a plain integer stored unchanged. For example, 14
            // stays 14, and a missing or null key leaves the model's value alone.
            if (!json.isNull(CLASSES_DAYS_AHEAD_JSON_FIELD)) {
                int num = json.optInt(CLASSES_DAYS_AHEAD_JSON_FIELD);

                model.setClassesDaysAhead(num);
            }
        }

        // Returns null for null input and otherwise the populated model. No key is required, so an
        // empty JSON object yields a model holding only its constructor defaults.
        return model;
    }

}
