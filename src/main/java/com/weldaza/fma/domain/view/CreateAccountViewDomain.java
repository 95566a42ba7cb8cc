/*
 * Drives the create-account screen. fetchCreateAccountInfo chains three requests: required fields,
 * then referral types only when that field is shown, then liability info. Each request is started
 * from the previous one's success callback, and any error stops the chain through fetchFailed.
 * Field values live on the enum constants, so they are shared by every instance; the constructor
 * resets them, and the widgets write into the same FieldInfo objects. validateFields checks only
 * the fields chosen for display, and execAsyncAddOrUpdateClientRequest sends every non-null value,
 * storing the new client and login in CredentialsManager on success. currentRequest tracks the one
 * request in flight so cancelRequests can stop it.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.LiabilityInfo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientReferralTypesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLiabilityInfoSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncGetRequiredClientFieldsRequest;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The create-account form: which fields the studio requires, their values and checks, the
 * referral options, the liability release, and sending the new client. Results reach the
 * listener on the UI thread.
 */
public class CreateAccountViewDomain {

    private static final String TAG = CreateAccountViewDomain.class.getSimpleName();

    /**
     * For one fetch chain, either requiredFieldsFetched or requiredFieldsEndedWithErrors is
     * called; for one add request, one of the last two methods is called.
     */
    public interface CreateAccountViewListener {
        void requiredFieldsFetched(List<CreateAccountFields> requiredFields);

        void requiredFieldsEndedWithErrors(Exception exception);

        void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response);

        void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception exception);
    }

    /** The value of one field, kept on its enum constant. */
    public static class FieldInfo {
        /**
         * Null until a widget or a restore sets it; validate treats null as empty.
         */
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Besides choosing the keyboard, EMAIL marks the fields that validate checks against the email
     * pattern: Email and EmergencyContactInfoEmail.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    private static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PHONE = InputType.TYPE_CLASS_PHONE;

    /**
     * The client fields of the form, in the order they are shown. Their names are the studio
     * API's client field names, under which their values are sent. The first four are always
     * asked for; the others when the studio requires them.
     */
    public enum CreateAccountFields {
        FirstName(R.string.create_account_label_first_name, TEXT),
        LastName(R.string.create_account_label_last_name, TEXT),
        Email(R.string.hint_email, EMAIL),
        Password(R.string.hint_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),
        AddressLine1(R.string.checkout_hint_billing_address, TEXT),
        City(R.string.checkout_hint_city, TEXT),
        State(R.string.checkout_hint_state, TEXT),
        PostalCode(R.string.checkout_hint_postal_code, InputType.TYPE_CLASS_TEXT),
        MobilePhone(R.string.create_account_label_mobile_phone, PHONE),
        HomePhone(R.string.create_account_label_home_phone, PHONE),
        WorkPhone(R.string.create_account_label_work_phone, PHONE),
        /**
         * An input type of 0 marks fields shown with a date picker or a spinner instead of a text
         * box.
         */
        BirthDate(R.string.create_account_label_birth_date, 0),
        ReferredBy(R.string.create_account_label_referred_by, 0),
        HomeLocation(R.string.create_account_label_home_location, 0),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_name, TEXT),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_relationship, TEXT),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_phone, PHONE),
        EmergencyContactInfoEmail(R.string.create_account_label_emergency_contact_email, EMAIL),
        /**
         * No label and no widget. This field is never added to the displayed list, but
         * execAsyncAddOrUpdateClientRequest still sends its value if one is set.
         */
        LiabilityRelease(0, 0);

        private final int label;
        private final int inputType;
        /**
         * Enum constants are single per process, so info and valid are global state that every
         * form shares.
         */
        private final FieldInfo info = new FieldInfo();
        private boolean valid = true;

        CreateAccountFields(int label, int inputType) {
            this.label = label;
            this.inputType = inputType;
        }

        public FieldInfo getInfo() {
            return info;
        }

        public boolean isValid() {
            return valid;
        }

        private boolean validate() {
            // Trimmed before checking, so a value of only spaces counts as empty.
            String value = info.getValue() != null ? info.getValue().trim() : "";
            if (this == Password) {
                // Only the trimmed length is compared, so leading and trailing spaces do not count
                // toward the minimum.
                valid = value.length() >= ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH;
            } else if (inputType == EMAIL) {
                // The value is lowercased first, so the pattern only has to accept lower case.
                valid = value.toLowerCase().matches(ApplicationConstants.EMAIL_VALIDATION_PATTERN);
            } else {
                // Every other field, including the date and the spinners, just needs a non-blank
                // value.
                valid = value.length() > 0;
            }
            return valid;
        }

        /** The field's view, tagged with the field; null for the liability release. */
        public View createWidgetView(Context context) {
            View view;
            if (this == LiabilityRelease) {
                return null;
            } else if (this == ReferredBy || this == HomeLocation) {
                view = new CreateAccountFieldSpinner(context, label, info);
            } else if (this == BirthDate) {
                view = new CreateAccountFieldDate(context, label, info);
            } else {
                view = new CreateAccountFieldText(context, label, inputType, info);
            }
            // The tag lets the screen map a view back to its field.
            view.setTag(this);
            return view;
        }
    }

    private final CredentialsManager credentialsManager;
    private final CreateAccountViewListener listener;
    /**
     * Set by the caller before fetchCreateAccountInfo runs; its size decides whether the home
     * location field is shown and whether it is preset.
     */
    private List<Gym> availableHomeLocations = new ArrayList<Gym>();
    private List<CreateAccountFields> fields = new ArrayList<CreateAccountFields>();
    private List<String> referralOptions = new ArrayList<String>();
    private LiabilityInfo liabilityInfo = new LiabilityInfo();
    /**
     * Only the newest request is kept; each step of the chain overwrites it.
     */
    private AsyncServerRequestTask<?> currentRequest;

    public CreateAccountViewDomain(CredentialsManager credentialsManager, CreateAccountViewListener listener) {
        this.credentialsManager = credentialsManager;
        this.listener = listener;
        // The values are static; a new form starts empty (the activity restores saved ones later).
        for (CreateAccountFields field : CreateAccountFields.values()) {
            field.getInfo().setValue(null);
            // Reset to valid so that errors from an earlier form are not shown on the new one.
            field.valid = true;
        }
    }

    public List<Gym> getAvailableHomeLocations() {
        return availableHomeLocations;
    }

    public void setAvailableHomeLocations(List<Gym> availableHomeLocations) {
        // Null becomes an empty list, so the size checks during the fetch never hit null.
        this.availableHomeLocations = availableHomeLocations != null ? availableHomeLocations : new ArrayList<Gym>();
    }

    public List<String> getReferralOptions() {
        return referralOptions;
    }

    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    public void cancelRequests() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    /** Gets the required fields, then the referral options when asked for, then the liability release. */
    public void fetchCreateAccountInfo() {
        AsyncGetRequiredClientFieldsRequest request = new AsyncGetRequiredClientFieldsRequest("GetRequiredClientFields", credentialsManager);
        currentRequest = request;
        request.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetRequiredClientFieldsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetRequiredClientFieldsResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetRequiredClientFields response=" + response);
                // May be null; the fields list then holds only the four fixed fields, plus home
                // location when there are several to choose from.
                List<String> required = response.getRequiredClientFields();
                fields = new ArrayList<CreateAccountFields>();
                for (CreateAccountFields field : CreateAccountFields.values()) {
                    // This depends on declaration order: FirstName, LastName, Email and Password
                    // are ordinals 0 to 3. Reordering the constants changes which fields are
                    // mandatory.
                    boolean always = field.ordinal() <= CreateAccountFields.Password.ordinal();
                    // For example, with 3 locations the spinner is shown. With 1 location it is
                    // hidden unless the studio lists HomeLocation as required, and its value is
                    // preset below either way.
                    boolean homeLocation = field == CreateAccountFields.HomeLocation && availableHomeLocations.size() > 1;
                    if (field != CreateAccountFields.LiabilityRelease && (always || homeLocation || (required != null && required.contains(field.name())))) {
                        fields.add(field);
                    }
                }
                if (availableHomeLocations.size() == 1) {
                    // The only location's id is sent even when the field is hidden.
                    CreateAccountFields.HomeLocation.getInfo().setValue(String.valueOf(availableHomeLocations.get(0).getLocationID()));
                }
                // Either branch ends in fetchLiabilityInfo, which reports the result to the
                // listener.
                if (fields.contains(CreateAccountFields.ReferredBy)) {
                    fetchReferralTypes();
                } else {
                    fetchLiabilityInfo();
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                fetchFailed(exception);
            }
        });
    }

    private void fetchReferralTypes() {
        AsyncGetClientReferralTypesRequest request = new AsyncGetClientReferralTypesRequest("GetClientReferralTypes", credentialsManager);
        currentRequest = request;
        request.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientReferralTypesResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientReferralTypesResponse response, String taskTag) {
                // A null list keeps the previous options, which start out empty.
                if (response.getReferralTypes() != null) {
                    referralOptions = response.getReferralTypes();
                }
                fetchLiabilityInfo();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                fetchFailed(exception);
            }
        });
    }

    private void fetchLiabilityInfo() {
        AsyncGetLiabilityInfoSQLRequest request = new AsyncGetLiabilityInfoSQLRequest("GetLiabilityInfo", credentialsManager);
        currentRequest = request;
        request.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetLiabilityInfoResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetLiabilityInfoResponse response, String taskTag) {
                // Cleared only on this last step; each earlier step replaces it with the next
                // request instead.
                currentRequest = null;
                // A null value keeps the default, empty LiabilityInfo.
                if (response.getLiabilityInfo() != null) {
                    liabilityInfo = response.getLiabilityInfo();
                }
                listener.requiredFieldsFetched(fields);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                fetchFailed(exception);
            }
        });
    }

    private void fetchFailed(Exception exception) {
        if (LogConstants.DEBUG) Log.d(TAG, "Create account info error=" + exception);
        currentRequest = null;
        // An error at any step ends the chain, and none of the later requests are sent.
        listener.requiredFieldsEndedWithErrors(exception);
    }

    /** Checks every shown field; each field's isValid() then holds its own result. */
    public boolean validateFields() {
        boolean allValid = true;
        for (CreateAccountFields field : fields) {
            // Uses &= rather than an early exit, so every field is checked and gets its own valid
            // flag even after the first failure.
            allValid &= field.validate();
        }
        return allValid;
    }

    /**
     * Sends the new client: every field with a value under its own name, the email as user name.
     * On success the new client is stored as the logged-in one.
     */
    public void execAsyncAddOrUpdateClientRequest() {
        // LinkedHashMap keeps the enum declaration order for the values sent.
        final Map<String, String> values = new LinkedHashMap<String, String>();
        // Loops over every constant, not just the displayed fields, so a preset hidden home
        // location or a set liability release value is sent too.
        for (CreateAccountFields field : CreateAccountFields.values()) {
            if (field.getInfo().getValue() != null) {
                values.put(field.name(), field.getInfo().getValue().trim());
            }
        }
        // Username is the trimmed email, or null when no email was entered.
        values.put("Username", values.get(CreateAccountFields.Email.name()));
        // An empty Client is passed; the data to send travels in the values map.
        AsyncAddOrUpdateClientRequest request = new AsyncAddOrUpdateClientRequest("AddOrUpdateClientRequest", credentialsManager, new Client(), values);
        currentRequest = request;
        request.execute(new AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateClientResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddOrUpdateClientResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "AddOrUpdateClients response=" + response);
                currentRequest = null;
                // The client is stored only when the flag reports success and a client came back.
                // The listener gets the response in every case, so it can show the failure.
                if (response.isSuccess() && response.getClient() != null) {
                    credentialsManager.setClient(response.getClient());
                    credentialsManager.setClientUsername(values.get("Username"));
                    // The stored password is the trimmed value that was sent, not the raw input.
                    credentialsManager.setClientPassword(values.get(CreateAccountFields.Password.name()));
                }
                listener.asyncAddOrUpdateClientsRequestFinished(response);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "AddOrUpdateClients error=" + exception);
                currentRequest = null;
                listener.asyncAddOrUpdateClientsRequestFinishedWithErrors(exception);
            }
        });
    }
}
