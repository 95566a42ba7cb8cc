/*
 * Login screen that checks the username and password locally and passes login, Facebook login and
 * the related lifecycle callbacks to a ValidateClientDomain. The domain reports back through
 * validationWillStart, which shows a progress dialog, and validationFinished, which either reports
 * the error or ends the screen. On success, on skip or after an account is created, the screen
 * finishes. When no caller expects a result, main navigation is started first; otherwise a result
 * code is set for the caller. Stored gym settings decide whether the Facebook and create account
 * buttons are shown.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.domain.view.ValidateClientDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.joanzapata.android.iconify.Iconify;

public class LoginActivity extends FMAActivity implements ValidateClientDomain.ValidateClientListener {

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Request code for the create account screen; onActivityResult checks for it.
	 */
	private static final int REQUEST_CODE_CREATE_ACCOUNT = 114;
	/**
	 * Also inserted into the invalid-password message text.
	 */
	private static final int MIN_LENGTH_FOR_VALID_PASSWORD = ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH;

	private Button login;
	private Button skip;
	private Button createAccount;
	private Button forgotPassword;

	private IconButton facebookLogin;

	private EditText usernameText;
	private EditText passwordText;

	private DialogHelper dialogHelper;

	private ValidateClientDomain mValidateDomain;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		login = (Button) findViewById(R.id.login);
		skip = (Button) findViewById(R.id.skip);
		createAccount = (Button) findViewById(R.id.create_account);
		forgotPassword = (Button) findViewById(R.id.forgot_password);
		usernameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		facebookLogin = (IconButton) findViewById(R.id.fb_login);

		CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
		GymSettings gymSettings = null;
		if (credentialsManager.getGymInfo() != null) {
			gymSettings = credentialsManager.getGymInfo().getSettings();
		}
		// The Facebook button is hidden only when gym settings exist and their flag is true;
		// without stored gym info it stays visible.
		boolean shouldHideFacebook = gymSettings != null ? gymSettings.getHideFacebookLogin().booleanValue() : false;

		FMAButtonHelper.setButtonBackgroundColor(login, getResources().getColor(R.color.successAction));
		FMAButtonHelper.setButtonBackgroundColor(skip, getResources().getColor(R.color.neutralAction));
		FMAButtonHelper.setButtonBackgroundColor(facebookLogin, getResources().getColor(R.color.facebook));
		// Puts the icon's formatted name and two spaces in front of the button's existing label.
		facebookLogin.setText(String.format("%s  %s", Iconify.IconValue.fa_facebook.formattedName(), facebookLogin.getText()));
		facebookLogin.setVisibility(shouldHideFacebook ? View.GONE : View.VISIBLE);

		createButtonsListener();

		dialogHelper = new DialogHelper(this);

		// The create account link and its separator are hidden only when gym settings exist and
		// account creation is disabled.
		if (gymSettings != null && !gymSettings.getEnableCreateAccount()) {
			createAccount.setVisibility(View.GONE);
			findViewById(R.id.center_separator).setVisibility(View.GONE);
		}

		// Hint text uses the field's default text color at 70% alpha.
		usernameText.setHintTextColor(ColorHelper.adjustAlpha(usernameText.getTextColors().getDefaultColor(), 0.7f));
		passwordText.setHintTextColor(ColorHelper.adjustAlpha(passwordText.getTextColors().getDefaultColor(), 0.7f));

		setLinksColors(getResources().getColor(R.color.menuPrimaryText));

		//keyboard "done" action starts the login
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor's default handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onLoginButtonClick();
				}
				return false;
			}
		});

		mValidateDomain = new ValidateClientDomain(credentialsManager, this, this);
		// savedInstanceState is passed to the domain; the lifecycle methods below forward their
		// callbacks to it the same way.
		mValidateDomain.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mValidateDomain.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mValidateDomain.onPause();
		// The progress dialog is also hidden, so it does not remain when the activity comes back.
		dialogHelper.hideModalProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mValidateDomain.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mValidateDomain.onSaveInstanceState(outState);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to mValidateDomain first. A successful create account result then
		// always opens main navigation and finishes, even when this screen was started for a
		// result.
		mValidateDomain.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_CREATE_ACCOUNT && resultCode == RESULT_OK) {
			NavigationActivityHelper.startMainNavigationActivity(this);
			finish();
		}
	}
	
	private void setLinksColors(int color) {
		// The pressed state is listed first because ColorStateList uses the first matching entry.
		// A pressed view is also enabled, so putting the enabled entry first would hide the
		// pressed color.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed }, // state pressed
				new int[] { android.R.attr.state_enabled }, // state enabled
		};

		// Colors line up with the states by index: 70% alpha when pressed, full color when
		// enabled.
		int[] colors = new int[] { ColorHelper.adjustAlpha(color, 0.7f), color };
		ColorStateList linkTextColor = new ColorStateList(states, colors);
		createAccount.setTextColor(linkTextColor);
		forgotPassword.setTextColor(linkTextColor);
	}

	private void createButtonsListener() {
		// One listener serves all five buttons and dispatches on the identity of the clicked view.
		View.OnClickListener buttonsOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == skip) {
					onSkipButtonClick();
				} else if (v == createAccount) {
					onCreateAccountClick();
				} else if (v == forgotPassword) {
					NavigationActivityHelper.startForgotPasswordActivity(LoginActivity.this);
				} else if (v == login) {
					onLoginButtonClick();
				} else if (v == facebookLogin) {
					onFacebookButtonClick();
				}
			}
		};

		facebookLogin.setOnClickListener(buttonsOnClickListener);
		skip.setOnClickListener(buttonsOnClickListener);
		createAccount.setOnClickListener(buttonsOnClickListener);
		forgotPassword.setOnClickListener(buttonsOnClickListener);
		login.setOnClickListener(buttonsOnClickListener);
	}

	protected void onFacebookButtonClick() {
		mValidateDomain.loginWithFacebook();
	}
	
	protected void onCreateAccountClick() {
		// When the flag is set, a dialog offers account creation or password retrieval instead of
		// opening account creation directly.
		if (ApplicationConstants.CUSTOMIZATION_SHOW_CREATE_ACCOUNT_ALERT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.account_are_you_sure)
			.setPositiveButton(R.string.create_account, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					NavigationActivityHelper.startCreateNewAccountForResult(LoginActivity.this, 
							REQUEST_CODE_CREATE_ACCOUNT);
				}
			})
			.setNegativeButton(R.string.login_retrieve_password, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					NavigationActivityHelper.startForgotPasswordActivity(LoginActivity.this);
				}
			});
			builder.show();				
		} else {
			NavigationActivityHelper.startCreateNewAccountForResult(this, REQUEST_CODE_CREATE_ACCOUNT);
		}
	}
	
	protected void onLoginButtonClick() {
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();

		// Username is checked first, so at most one alert is shown per attempt.
		if (!isValidUsername(username)) {
			dialogHelper.showAlertDialog(R.string.dialog_validation_error_title, R.string.dialog_invalid_username_message);
		} else if (!isValidPassword(password)) {
			dialogHelper.showAlertDialog(getString(R.string.dialog_validation_error_title),
					getString(R.string.dialog_invalid_password_message, MIN_LENGTH_FOR_VALID_PASSWORD));
		} else {
			// Only input that passed both checks reaches the domain; its outcome arrives in
			// validationFinished.
			mValidateDomain.ValidateLogin(username, password);
		}
	}

	protected void onSkipButtonClick() {
		// getCallingActivity is null unless this activity was started for a result.
		if (this.getCallingActivity() == null) {
			NavigationActivityHelper.startMainNavigationActivity(this);
		} else {
			//the Activity was started using startActivityForResult and we need to return result
			if (LogConstants.DEBUG) Log.d(TAG, "Skip button click, set result as CANCELED");
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static boolean isEmpty(String string) {
		// Whitespace-only input counts as empty, e.g. "   " trims to "".
		return string == null || "".equals(string.trim());
	}

	private static boolean isValidUsername(String username) {
		return !isEmpty(username);
	}

	private static boolean isValidPassword(String password) {
		// Length is counted on the untrimmed text: with a minimum of 6, "  abcd" passes, because
		// it is not blank and its length is 6.
		return !isEmpty(password) && password.length() >= MIN_LENGTH_FOR_VALID_PASSWORD;
	}

	@Override
	public void validationFinished(Client mboClient, Exception error) {
		// Hides the dialog shown in validationWillStart.
		dialogHelper.hideModalProgressDialog();
		if (error == null) {
			if (this.getCallingActivity() == null) {
				NavigationActivityHelper.startMainNavigationActivity(this);
			} else {
				//the Activity was started using startActivityForResult and we need to return result
				setResult(RESULT_OK);
			}
			finish();
		} else {
			// On error the screen stays open so the user can try again.
			dialogHelper.showErrorDialog(getString(R.string.dialog_invalid_login_title), error);
		}
	}


	@Override
	public void validationWillStart() {
		dialogHelper.showModalProgressDialog();
	}
}
