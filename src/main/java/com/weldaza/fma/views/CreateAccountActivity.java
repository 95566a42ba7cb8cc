/*
 * Builds and runs an account-creation form whose fields come from a server request made through
 * CreateAccountViewDomain, which calls back into this activity through CreateAccountViewListener.
 * onCreate wires the button and domain, onResume starts the field fetch, requiredFieldsFetched
 * inflates one widget per field, and the create button validates, optionally shows a liability
 * release, then submits. Field values live on the CreateAccountFields enum constants, so they are
 * shared by every instance of the screen and are saved and restored by enum name. A modal progress
 * dialog covers each request and is hidden in every callback and in onPause.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountViewListener;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner.FieldSpinnerItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateAccountActivity extends FMAActivity implements CreateAccountViewListener {

    private static final String TAG = CreateAccountActivity.class.getSimpleName();

    protected static final int ACCOUNT_CREATED = 114;

    /**
     * Holds the generated field widgets plus any section headers; its child count doubles as the
     * "fields already built" flag in onResume.
     */
    private ViewGroup fieldContainer;

    private CreateAccountViewDomain domain;

    private Button createAccount;

    private DialogHelper dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        fieldContainer = (ViewGroup) findViewById(R.id.field_container);
        createAccount = (Button) findViewById(R.id.create_account);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateAccountClick();
            }
        });

        dialogHelper = new DialogHelper(this);

        FMAButtonHelper.setButtonBackgroundColor(createAccount,
                getResources().getColor(R.color.successAction));

        domain = new CreateAccountViewDomain(getFMAApplication().getCredentialsManager(), this);
        domain.setAvailableHomeLocations(getFMAApplication().getGymsWithSameStudioID());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetches only while no widgets exist, so returning from another screen keeps the built
        // form; because onPause cancels requests, a pause before the fields arrive leaves it empty
        // and the fetch runs again here.
        if (fieldContainer.getChildCount() == 0) {
            fieldContainer.removeAllViews();
            domain.fetchCreateAccountInfo();

            // Show loading spinner
            dialogHelper.showModalProgressDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is stored under the enum constant's name, which onRestoreInstanceState reads
        // back with the same key.
        for (CreateAccountFields field : CreateAccountViewDomain.CreateAccountFields.values()) {
            outState.putString(field.name(), field.getInfo().getValue());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        if (savedInstanceState != null) {
            for (CreateAccountFields field : CreateAccountViewDomain.CreateAccountFields.values()) {
                // Overwrites every field value, including ones absent from the bundle, which then
                // come back as null.
                field.getInfo().setValue(savedInstanceState.getString(field.name()));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        dialogHelper.hideModalProgressDialog();
        // Cancelling here means no listener callback should reach this activity while it is
        // paused.
        domain.cancelRequests();
    }

    /**
     * Validates fields and either submits them or highlights the invalid ones.
     */
    private void onCreateAccountClick() {
        boolean shouldCreate = domain.validateFields();

        if (shouldCreate) {
            // Valid input goes to the server directly unless a liability release is enabled, in
            // which case the dialog's agree button is what submits.
            if (domain.getLiabilityInfo().isEnabled()) {
                showLiability();
            }
            else {
                sendInfoToServer();
            }

        } else {
            // Loop through fields to highlight invalid ones
            View fieldView;
            // Walks every child, but only widgets tagged with a CreateAccountFields constant are
            // recolored; header rows have no such tag and are skipped.
            for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                fieldView = fieldContainer.getChildAt(i);
                Object tag = fieldView.getTag();
                if (tag instanceof CreateAccountFields) {
                    CreateAccountFields field = ((CreateAccountFields) tag);
                    // Passing the inverse of isValid also clears the tint on fields that were
                    // invalid on an earlier attempt and are now valid.
                    setFieldViewAsInvalid(fieldView, !field.isValid());
                }
            }

            // The minimum password length is formatted into the message so the text matches the
            // rule the domain checks.
            dialogHelper.showAlertDialog(
                    getString(R.string.create_account_invalid_fields_title),
                    getString(R.string.create_account_invalid_fields,
                            ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH));
        }
    }

    /**
     * Tints the background of the child with id widget; the tint is the cancel color with its
     * alpha scaled by 0.6, drawn with SRC_ATOP so only the drawable's opaque pixels change, and a
     * null filter restores the normal look.
     */
    private void setFieldViewAsInvalid(View fieldView, boolean isInvalid) {
        Drawable image = fieldView.findViewById(R.id.widget).getBackground();

        if (image != null) {
            int tint = ColorHelper.adjustAlpha(getResources().getColor(R.color.cancelAction), 0.6F);
            image.setColorFilter(isInvalid ? new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP) : null);
        }
    }

    private void showLiability() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.create_account_label_liability_release)
        .setMessage(Html.fromHtml(domain.getLiabilityInfo().getLiabilityCopy()))
        .setPositiveButton(R.string.create_account_label_liability_release_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If user agrees to liability, send data to server.
                CreateAccountFields.LiabilityRelease.getInfo().setValue("true");
                sendInfoToServer();
            }
        })
        .setNegativeButton(R.string.create_account_label_liability_release_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If user declines liability release, cannot sign up.
                finish();
            }
        }).show();
    }

    private void sendInfoToServer() {
        // The dialog stays up until one of the two add-or-update callbacks hides it.
        dialogHelper.showModalProgressDialog();

        domain.execAsyncAddOrUpdateClientRequest();
    }

    /**
     * ===============================================
     * 		 CreateAccountViewListener
     * ===============================================
     */

    public void requiredFieldsFetched(List<CreateAccountFields> requiredFields) {
        // Widgets are added in the order of the list, so that order is the on-screen order of the
        // form.
        for (CreateAccountFields info : requiredFields) {
            View view = info.createWidgetView(this);

            if (info.equals(CreateAccountFields.ReferredBy)) {
                CreateAccountFieldSpinner spinner = (CreateAccountFieldSpinner) view;
                spinner.setStringItems(domain.getReferralOptions());
                // Restores any value saved earlier into the referral spinner after its options are
                // set, since the value must match one of them.
                spinner.setWidgetValue(CreateAccountFields.ReferredBy.getInfo().getValue());
            }
            else if (info.equals(CreateAccountFields.HomeLocation)) {
                CreateAccountFieldSpinner spinner = (CreateAccountFieldSpinner) view;
                List<FieldSpinnerItem> spinnerItems = new ArrayList<FieldSpinnerItem>();

                for (Gym gym : domain.getAvailableHomeLocations()) {
                    FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
                    // Each gym becomes an item whose label is the studio and whose value is the
                    // location ID as text, e.g. ID 42 becomes "42".
                    spinnerItem.setName(gym.getStudio());
                    spinnerItem.setValue(String.valueOf(gym.getLocationID()));

                    spinnerItems.add(spinnerItem);
                }
                spinner.setItems(spinnerItems);

                // Preselects the currently selected gym by matching its location ID string against
                // the item values built above.
                spinner.setWidgetValue(String.valueOf(getFMAApplication().getSelectedGym().getLocationID()));
            }
            else if (info.equals(CreateAccountFields.BirthDate)) {
                ((CreateAccountFieldDate)view).setDialogHelper(dialogHelper);
            }
            else if (info.equals(CreateAccountFields.EmergencyContactInfoName)) {
                // Inserts a section header just before the emergency contact name widget, which is
                // added right after it below.
                View header = this.getLayoutInflater().inflate(R.layout.appointment_header_row, fieldContainer, false);
                ((TextView) header.findViewById(android.R.id.text1)).setText(R.string.create_account_label_emergency_contact_info_header);
                fieldContainer.addView(header);
            }

            // A field may produce no widget, in which case nothing is added for it.
            if (view != null) {
                fieldContainer.addView(view);
            }
        }

        // Hide loading spinner
        dialogHelper.hideModalProgressDialog();
    }

    public void requiredFieldsEndedWithErrors(Exception exception) {
        // Hide loading spinner
        dialogHelper.hideModalProgressDialog();

        dialogHelper.showErrorDialog(exception);
    }

    public void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response) {
        dialogHelper.hideModalProgressDialog();

        if (LogConstants.DEBUG) Log.d(TAG, "Account created ? " + response.isSuccess());

        if(response.isSuccess()) {
            // Flurry
            Map<String, String> parameters = ((Application)getApplication()).getFlurryParameters();
            // The string concatenation turns a null email into the text "null" instead of passing
            // null into the map.
            parameters.put("clientID", response.getClient().getId());
            parameters.put("clientEmail", ""+response.getClient().getEmail());
            parameters.put("createAccount", "true");
            parameters.put("API response Status", response.getStatus());
            FlurryAgent.logEvent("AddOrUpdateClients", parameters);
            // Flurry

            dialogHelper.showInfoDialog(R.string.dialog_success_title,
                    R.string.profile_create_account_success,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The OK result is set only after the user dismisses the success
                            // dialog, and the screen finishes at the same moment.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
        } else {
            // Unsuccessful responses map to a readable message resource, which is formatted into
            // the general update-error text.
            String errorMsg = getString(response.getHumanizedMessageResource());
            dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
                    getString(R.string.profile_updatemyinfo_error_updating, errorMsg));
        }
    }

    public void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception exception) {
        // Hide loading spinner
        dialogHelper.hideModalProgressDialog();

        dialogHelper.showConnectionErrorDialog();
    }
}
