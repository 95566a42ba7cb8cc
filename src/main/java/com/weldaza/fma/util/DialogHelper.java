/*
 * Wraps AlertDialog, ProgressDialog and support DialogFragment calls for one activity. The
 * resource-id overloads resolve their strings through activity.getString and then fall through to
 * the String overloads, which all end in the private show method. That method builds an alert with
 * a single OK button and attaches dismiss and click listeners separately. The progress dialog is
 * created lazily on the first show and kept in a field, so later calls change its text instead of
 * stacking new dialogs. The static methods need no instance and take the activity as an argument.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.dialogs.DateWheelDialogFragment;

/**
 * Shows the dialogs of one activity: alerts, info and error messages, and a single modal
 * progress dialog that is reused and may be hidden when it is not showing.
 */
public class DialogHelper {

    private static final int EXPIRATION_DATE_PLUS_YEARS = 20;

    private final Activity activity;
    /**
     * Null until the first showModalProgressDialog call, then reused for the life of this helper,
     * so each helper owns at most one progress dialog.
     */
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showModalProgressDialog() {
        showModalProgressDialog(R.string.progress_dialog_loading_message);
    }

    public void showModalProgressDialog(int messageResourceId) {
        // Built once and made non-cancelable, so back and outside taps cannot close it; only
        // hideModalProgressDialog dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        // The message is set on every call, so calling again while the dialog is on screen only
        // swaps the text.
        progressDialog.setMessage(activity.getString(messageResourceId));
        // Prevents a second show call on a dialog that is already visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideModalProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so extra hide calls
        // are harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showAlertDialog(int titleResourceId, int messageResourceId) {
        showAlertDialog(titleResourceId, messageResourceId, null);
    }

    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, null);
    }

    public void showAlertDialog(int titleResourceId, int messageResourceId, DialogInterface.OnDismissListener listener) {
        showAlertDialog(activity.getString(titleResourceId), activity.getString(messageResourceId), listener);
    }

    public void showAlertDialog(String title, String message, DialogInterface.OnDismissListener listener) {
        show(android.R.drawable.ic_dialog_alert, title, message, listener, null);
    }

    public void showInfoDialog(int titleResourceId, int messageResourceId) {
        showInfoDialog(titleResourceId, messageResourceId, null);
    }

    public void showInfoDialog(int titleResourceId, int messageResourceId, DialogInterface.OnDismissListener listener) {
        showInfoDialog(activity.getString(titleResourceId), activity.getString(messageResourceId), listener);
    }

    public void showInfoDialog(String title, String message, DialogInterface.OnDismissListener listener) {
        show(android.R.drawable.ic_dialog_info, title, message, listener, null);
    }

    public void showErrorDialog(Throwable throwable) {
        showErrorDialog(activity.getString(R.string.dialog_error_title), throwable);
    }

    public void showErrorDialog(String title, Throwable throwable) {
        showErrorDialog(title, throwable, null);
    }

    /**
     * Shows the throwable's message; the OK button is the positive button and calls the listener.
     */
    public void showErrorDialog(String title, Throwable throwable, DialogInterface.OnClickListener listener) {
        // A null throwable, or one with a null or empty message, falls back to the generic network
        // error text, so the dialog body is never blank.
        String message = throwable != null ? throwable.getMessage() : null;
        if (message == null || message.length() == 0) {
            message = activity.getString(R.string.network_operation_error);
        }
        // No dismiss listener is passed, so the caller hears only an OK tap, not a close by back.
        show(android.R.drawable.ic_dialog_alert, title, message, null, listener);
    }

    public void showConnectionErrorDialog() {
        showAlertDialog(R.string.dialog_error_title, R.string.network_operation_error);
    }

    /**
     * A month and year picker; the listener gets (null, year, zero-based month, day).
     */
    public void showExpDatePickerDialog(int titleResourceId, DatePickerDialog.OnDateSetListener listener) {
        // The cast requires the activity to be a FragmentActivity; with any other activity this
        // throws ClassCastException.
        showFragmentDialog((FragmentActivity) activity, DateWheelDialogFragment.newInstance(titleResourceId, 0,
                EXPIRATION_DATE_PLUS_YEARS, listener, DateWheelDialogFragment.MONTH | DateWheelDialogFragment.YEAR));
    }

    private void show(int icon, String title, String message, DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnClickListener clickListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok_button_text, clickListener)
                .create();
        // The dismiss listener fires however the dialog closes, OK or back, while clickListener
        // runs only on OK; a null here leaves no listener.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Shows the message with a "don't show again" box stored under prefKey in the default
     * preferences. When the box was ticked before, nothing is shown and the listener is called at
     * once with a null dialog.
     */
    public static void showDoNotShowAgainDialog(Activity activity, int titleResourceId, int messageResourceId,
            final String prefKey, final DialogInterface.OnDismissListener listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to false, so the dialog keeps appearing until the box has been ticked once.
        if (prefs.getBoolean(prefKey, false)) {
            if (listener != null) {
                // The listener gets a null DialogInterface on this path and must cope with it.
                listener.onDismiss(null);
            }
            return;
        }
        final CheckBox doNotShowAgain = new CheckBox(activity);
        doNotShowAgain.setText(R.string.dialog_dont_show_again);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleResourceId)
                .setMessage(messageResourceId)
                .setView(doNotShowAgain)
                .setPositiveButton(R.string.dialog_ok_button_text, null)
                .create();
        // The box is read when the dialog closes, so ticking it and leaving with back also stores
        // the choice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (doNotShowAgain.isChecked()) {
                    // commit writes synchronously on the calling thread before the caller's
                    // listener runs.
                    prefs.edit().putBoolean(prefKey, true).commit();
                }
                if (listener != null) {
                    listener.onDismiss(dialogInterface);
                }
            }
        });
        dialog.show();
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialogFragment) {
        // The tag is the fragment's simple class name, so every fragment of one class shares the
        // same tag.
        dialogFragment.show(activity.getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
    }
}
