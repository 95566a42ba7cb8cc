package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the card stored for the signed-in client and lets the client replace it. Saving needs a
 * password, a card number that passes the Luhn check and an expiration chosen in the picker. The
 * password is checked by a login request before the update is sent.
 */
public class ProfileUpdateCCFragment extends Fragment {

    private static final String TAG = ProfileUpdateCCFragment.class.getSimpleName();

    private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncAddOrUpdateClientRequest asyncAddOrUpdateClientsRequest;
    private AsyncValidateLoginRequest asyncValidateLoginRequest;
    
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText billingAddress;
    private EditText city;
    private EditText state;
    private EditText postalCode; 
    private EditText password;
    private TextView storedCCInfo;

    private Button updateButton;
    private DialogHelper dialogHelper;
    private String selectedExpDateMonth;
    private String selectedExpDateYear;
    
    /**
     * Produces the month/year text shown in the expiration field.
     */
    private final SimpleDateFormat formatterMMYYYY = new SimpleDateFormat("MM/yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_update_cc, container, false);

        /** the TextView for stored card info **/
        storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);
        
        /** the button to update CC on file   **/
        updateButton = (Button) v.findViewById(R.id.update);
        
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        billingAddress = (EditText) v.findViewById(R.id.billing_address);
        city = (EditText) v.findViewById(R.id.city);
        state = (EditText) v.findViewById(R.id.state);
        postalCode = (EditText) v.findViewById(R.id.postal_code);
        password = (EditText) v.findViewById(R.id.password);
        
        // Not focusable, so no keyboard opens and the date picker is the only way to fill this
        // field.
        cardExpirationDate.setFocusable(false);
        
        updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateCCOnFile();
			}
		});

        cardExpirationDate.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                dialogHelper.showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, mDateSetListener);
            }
         });
        
        FMAButtonHelper.setButtonBackgroundColor(updateButton, getResources().getColor(R.color.successAction));

        return v;
    }

    /**
     * Helper method to update the fields with MBO information.
     */
    private void updateFieldsWithMBOClientData() {
    	Application application = (Application) getActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();
        Client mboClient = credentialsManager.getClient();

        /** client card holder name **/
        cardHolderName.setText(String.format("%1$s %2$s", mboClient.getFirstName(), mboClient.getLastName()));

		billingAddress.setText(mboClient.getAddressLine1());
		city.setText(mboClient.getCity());
		state.setText(mboClient.getState());
		postalCode.setText(mboClient.getPostalCode());
		// Card number, expiration and password are cleared on every call, including each resume,
		// so a half-entered card does not survive leaving the screen.
		cardNumber.setText(null);
		cardExpirationDate.setText(null);
		password.setText(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        /** Populate the fields with the data from the stored MBO client. */
        updateFieldsWithMBOClientData();

        /** Get the credit card information already on file for this client **/
		asyncGetClientStoredCard();
    }

    @Override
    public void onPause() {
        super.onPause();

        // All three requests are cancelled and cleared so none of their callbacks acts on a paused
        // screen, and the next call starts with no request to cancel.
        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }
        
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
            asyncValidateLoginRequest = null;
        }

        if (asyncAddOrUpdateClientsRequest != null) {
        	asyncAddOrUpdateClientsRequest.cancel();
        	asyncAddOrUpdateClientsRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
    		new DatePickerDialog.OnDateSetListener() {

    	@Override
    	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    		changeDate(dayOfMonth,monthOfYear,year);
    	}
    };
    
    /**
     * Only the month and year of the pick count, because the picked day is replaced by the first of
     * the month, which every month has. The result, at midnight, is compared with the current time,
     * so picking the current month gives a moment no later than today and is refused.
     */
    private void changeDate(int day, int month, int year) {
		Date today = Calendar.getInstance().getTime();
		Date selectedExpDate = new GregorianCalendar(year, month, 1).getTime();

		if (selectedExpDate.compareTo(today) < 0) {
			dialogHelper.showAlertDialog(android.R.string.dialog_alert_title, R.string.dialog_expiration_date_invalid);
		} else {
			// The field text and the two selection fields are only set together here, so a
			// non-empty expiration field means both selections are filled.
			cardExpirationDate.setText(formatterMMYYYY.format(selectedExpDate));
			// For example, a pick of month 0 stores "1" and month 11 stores "12".
			selectedExpDateMonth = "" + (month + 1);  	// add 1 since DatePicker months
														// are zero-based and mbo has 1-based months
			selectedExpDateYear = "" + year;
		}
    }
    
    /**
     * Replaces the credit card on file for the MBO client after
     * validating all user inputs.
     */
	protected void updateCCOnFile() {
        // Each failed check adds its message, with line breaks only between messages, so every
        // problem shows in one dialog.
        StringBuilder errorStringBuilder = new StringBuilder();

		/** make sure there is a password **/
        if (password.getText().toString().trim().length() == 0) {
            errorStringBuilder.append(getString(R.string.profile_update_cc_password_error));
        }
        
        /** make sure there is a card number   **/
        if (cardNumber.getText().toString().trim().length() == 0) {
            if (errorStringBuilder.length() > 0) {
                errorStringBuilder.append("\n");
            }
            errorStringBuilder.append(getString(R.string.profile_update_cc_card_error));
        } else if (!CreditCardHelper.luhnTest(cardNumber.getText().toString().trim())) {
            if (errorStringBuilder.length() > 0) {
                errorStringBuilder.append("\n");
            }
            errorStringBuilder.append(getString(R.string.checkout_cc_number_invalid));
        }

        // The text stays empty until a valid date is picked and is cleared on every resume, so
        // this check also keeps the selected month and year from being unset when the update is
        // built.
        if (cardExpirationDate.getText().toString().trim().length() == 0) {
            if (errorStringBuilder.length() > 0) {
                errorStringBuilder.append("\n");
            }
        	errorStringBuilder.append(getString(R.string.dialog_expiration_date_invalid));
        }

        /** Was there an error? */
        if (errorStringBuilder.length() > 0) {
            dialogHelper.showAlertDialog(
            		getString(R.string.dialog_validation_error_title), 
            		errorStringBuilder.toString());
        } else {
    		/** Validate the login credentials and then update cc */
    		asyncValidateLogin();
    	}
    }

    /**
     * Get the credit card information for this client, if any
     */
    private void asyncGetClientStoredCard() {
        Application application = (Application) getActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();
        String clientID = credentialsManager.getClient().getId();

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
        }

        asyncGetClientsRequest = new AsyncGetClientsRequest(
                "GetClientsRequest",
                credentialsManager, 
                clientID,
                true);
        dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);
        asyncGetClientsRequest.execute(createAsyncGetClientsRequestListener());
    }

    /**
     * Helper method to create the listener for the async get clients request.
     * 
     * @return The listener for the get clients request.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse> createAsyncGetClientsRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientsResponse response, String taskTag) {
            	dialogHelper.hideModalProgressDialog();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest response=" + response);
                }
                asyncGetClientsRequest = null;

                // A failed response is shown the same way as a client with no card on file.
                ClientCreditCard clientCC = null;
                if (response.isSuccess()) {
                    clientCC = response.getClient().getClientCreditCard();
                }
                
                updateStoredCCInfo(clientCC);
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest error=" + exception);
                }
                // On error the stored info falls back to the no-card text before the error dialog
                // appears.
                updateStoredCCInfo(null);
                asyncGetClientsRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showErrorDialog(exception);
            }
        };
    }

    /**
     * Helper method to update the stored CC information
     */
	protected void updateStoredCCInfo(ClientCreditCard clientCC) {		
		showStoredCard(storedCCInfo, clientCC);
	}

    /**
     * Shows the stored card in the view, or that there is none.
     */
	public static void showStoredCard(TextView view, ClientCreditCard clientCC) {
		// The name on the card and the card summary appear on two lines.
		if (clientCC != null) {
			String nameOnCard = view.getContext().getString(R.string.stored_cc_info_name_on_card, clientCC.getCardHolder());
			String cardSummary = view.getContext().getString(R.string.stored_cc_info, clientCC.getCardType(), clientCC.getLastFour(), clientCC.getExpMonth(), clientCC.getExpYear());
			view.setText(nameOnCard + "\n" + cardSummary);
		} else {
			view.setText(R.string.profile_update_cc_no_card);
		}
	}
	
    /**
     * Executes the async request to validate the user login. When it completes,
     * makes the add or update client request. If the request fails, shows an alert.
     */
    protected void asyncValidateLogin() {
        if (asyncValidateLoginRequest != null) {
        	asyncValidateLoginRequest.cancel();
        }

        /** Validate the login credentials, then make the add or update client request. */
        Application application = (Application) getActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();

        Client client = credentialsManager.getClient();
        String username = credentialsManager.getClientUsername();
        
        /** Fall back to the client's email when no username is stored. */
        if (username == null || "".equals(username)) {
        	username = client.getEmail();
        }

        asyncValidateLoginRequest = new AsyncValidateLoginRequest(
                "ValidateLogin",
                credentialsManager, 
                username, 
                password.getText().toString());
        // The progress dialog is shown after execute is called; each callback hides it again.
        asyncValidateLoginRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<ValidateLoginResponse>() {
            @Override
            public void onServerRequestTaskComplete(ValidateLoginResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "ValidateLogin response=" + response);
                }
                asyncValidateLoginRequest = null;
                dialogHelper.hideModalProgressDialog();
                
                // A null or unsuccessful response is treated as a rejected password, not as a
                // connection problem.
                if (response != null && response.isSuccess()) {
                	/** Update the client credit card */
                	execAsyncAddOrUpdateClientRequest();
                } else {
                	dialogHelper.showAlertDialog(
                			R.string.dialog_invalid_login_title,
                			R.string.checkout_validation_error);
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "ValidateLogin error=" + exception);
                }
                asyncValidateLoginRequest = null;
                dialogHelper.hideModalProgressDialog();
                
                /** Application errors are shown as invalid login, anything else as a connection error. */
                if (exception instanceof ApplicationException) {
                	dialogHelper.showAlertDialog(
                			R.string.dialog_invalid_login_title,
                			R.string.checkout_validation_error);
                } else {
                	dialogHelper.showConnectionErrorDialog();
                }
            }
        });
        dialogHelper.showModalProgressDialog(R.string.checkout_validating);
    }
    
    /**
     * Executes the asynchronous request to add or update the new MBO credit card information 
     */
    public void execAsyncAddOrUpdateClientRequest() {
        // Any add or update still running is cancelled and replaced by this one.
        if (asyncAddOrUpdateClientsRequest != null) {
        	asyncAddOrUpdateClientsRequest.cancel();
        }

    	Application application = (Application) getActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();
        Client mboClient = credentialsManager.getClient();

        // A fresh client carrying only the id and the new card data is sent, not the full stored
        // client.
        Client updateClientCC = new Client();
        updateClientCC.setId(mboClient.getId());

        ClientCreditCard ccInfo = new ClientCreditCard();
        
        // These come from the last valid date pick; the expiration check in updateCCOnFile ensures
        // one was made since the fields were last cleared.
        ccInfo.setExpMonth(selectedExpDateMonth);
        ccInfo.setExpYear(selectedExpDateYear);
        
        ccInfo.setLastFour(cardNumber.getText().toString());
        
        ccInfo.setCardHolder(cardHolderName.getText().toString());
        ccInfo.setAddress(billingAddress.getText().toString());
        ccInfo.setCity(city.getText().toString());
        ccInfo.setState(state.getText().toString());
        ccInfo.setPostalCode(postalCode.getText().toString());
        
        updateClientCC.setClientCreditCard(ccInfo);
        
        Map<String, String> params = new HashMap<>();
        params.put("ClientCreditCard", "");
        
        asyncAddOrUpdateClientsRequest = new AsyncAddOrUpdateClientRequest(
        		"AddOrUpdateClientRequest", 
        		credentialsManager, 
        		updateClientCC,
        		params);
        asyncAddOrUpdateClientsRequest.execute(createAsyncAddOrUpdateClientRequestListener());
    }

    /**
     * Helper method to create the listener for the async add or update client request.
     * 
     * @return The listener for the add or update client request.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateClientResponse> createAsyncAddOrUpdateClientRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateClientResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddOrUpdateClientResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateClientRequest response=" + response);
                }
                // The field reset and card reload wait until the success dialog is dismissed, so
                // the entered values stay visible while it shows. A refused update, such as a
                // declined card, shows the server's message instead.
                if (response.isSuccess()) {
                    dialogHelper.showAlertDialog(R.string.dialog_success_title, R.string.profile_updatemyinfo_success, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) { 
                        	/** Reset the fields and reload the stored card from the server. */
                        	updateFieldsWithMBOClientData();
                        	asyncGetClientStoredCard();
                        }
                    });
                } else {
                    dialogHelper.showErrorDialog(new ApplicationException(response.getMessage()));
                }
                asyncAddOrUpdateClientsRequest = null;
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateClientRequest error=" + exception);
                }
                asyncAddOrUpdateClientsRequest = null;
                dialogHelper.showErrorDialog(exception);
            }
        };
    }
}
