/*
 * Lets a user request a new password by email: the next button checks the typed address, starts an
 * AsyncSendNewPasswordRequest with the app's credentials manager, and shows a modal progress
 * dialog. The listener built in createAysncSendNewPasswordListener routes success to
 * onSendNewPasswordComplete and failure to a connection error dialog. The
 * asyncSendNewPasswordRequest field tracks the request in flight; both outcomes clear it, so
 * onPause cancels only a request that is still running, and it also hides the progress dialog.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncSendNewPasswordRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;

public class ForgotPasswordActivity extends FMAActivity {

    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    private Button next;
    private EditText emailText;

    /**
     * Null when no request is running; set in asyncSendNewPassword and cleared by both completion
     * paths.
     */
    private AsyncSendNewPasswordRequest asyncSendNewPasswordRequest;

    private DialogHelper dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        next = (Button) findViewById(R.id.next);
        emailText = (EditText) findViewById(R.id.user_email);

        dialogHelper = new DialogHelper(this);

        FMAButtonHelper.setButtonBackgroundColor(next,
                getResources().getColor(R.color.successAction));

        createButtonsListener();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (asyncSendNewPasswordRequest != null) {
            asyncSendNewPasswordRequest.cancel();
        }

        dialogHelper.hideModalProgressDialog();
    }

    private void createButtonsListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is shared in form only; it reacts solely to the next button and
                // ignores any other view it is attached to.
                if (v == next) {
                    onNextButtonClick();
                }
            }
        };

        next.setOnClickListener(listener);
    }

    protected void onNextButtonClick() {
        String emailAddress = emailText.getText().toString();
        // Validation only rejects blank input: "" or "   " fails, while any other text, even
        // without an at sign, is sent.
        if (!isValidEmailAddress(emailAddress)) {
            dialogHelper.showAlertDialog(R.string.dialog_validation_error_title, R.string.forgot_password_invalid_email);
        } else {
            CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
            asyncSendNewPassword(credentialsManager, emailAddress);
        }
    }

    protected void asyncSendNewPassword(CredentialsManager credentialsManager, String email) {
        asyncSendNewPasswordRequest = new AsyncSendNewPasswordRequest("SendNewPassword",
                credentialsManager, email);
        // The request is started before the progress dialog is shown; its result comes back
        // through the listener created here.
        asyncSendNewPasswordRequest.execute(createAysncSendNewPasswordListener());

        // Show loading spinner
        dialogHelper.showModalProgressDialog();
    }

    private AsyncServerRequestTask.ServerRequestTaskListener<BaseMindBodyResponse> createAysncSendNewPasswordListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<BaseMindBodyResponse>() {

            @Override
            public void onServerRequestTaskComplete(BaseMindBodyResponse response, String taskTag) {
                if (LogConstants.DEBUG)
                    Log.d(TAG, "SendNewPassword response=" + response);

                onSendNewPasswordComplete(response);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG)
                    Log.d(TAG, "SendNewPassword error=" + exception);

                // Clearing the field keeps onPause from cancelling a request that has already
                // failed.
                asyncSendNewPasswordRequest = null;

                // Hide loading spinner
                dialogHelper.hideModalProgressDialog();

                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    protected void onSendNewPasswordComplete(BaseMindBodyResponse response) {
        // Cleared first so a later onPause does not cancel a finished request.
        asyncSendNewPasswordRequest = null;

        // Hide loading spinner
        dialogHelper.hideModalProgressDialog();

        if (response.isSuccess()) {
            // On success the screen closes when the info dialog is dismissed; on failure it stays
            // open so the user can try again.
            dialogHelper.showInfoDialog(R.string.dialog_success_title, R.string.forgot_password_success, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            dialogHelper.showInfoDialog(R.string.dialog_error_title, R.string.forgot_password_failed);
        }
    }

    /**
     * 	UTILITY METHODS
     */

    private static boolean isEmpty(String string) {
        // Trims before comparing, so whitespace-only strings count as empty, and null is treated
        // as empty instead of throwing.
        return string == null || "".equals(string.trim());
    }

    private static boolean isValidEmailAddress(String emailAddress) {
        return !isEmpty(emailAddress);
    }

}
