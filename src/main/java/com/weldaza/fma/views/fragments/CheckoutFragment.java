/*
 * Runs the payment step for a list of selected services, charging either a newly entered card or
 * the client's stored card, and then carries out the booking the screen was opened for. On resume
 * it fetches the accepted card types and the client's stored card. The results are kept in fields
 * that are also written to the saved state, so a recreated screen does not fetch them again. A
 * checkout click goes straight to the cart checkout request for a new card; for a stored card it
 * first passes a password length check and a login validation. After a successful checkout and the
 * dismissal of its dialog, one of these follows: the booked classes in the response are confirmed,
 * a queued class signup runs, an appointment or enrollment detail screen opens, or the navigation
 * stack is popped to its root.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetAcceptedCardTypeRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class CheckoutFragment extends Fragment implements OnFocusChangeListener {

    /**
     * These argument keys double as keys in the saved instance state bundle, except the account
     * balance key, which is read only from the arguments.
     */
    public static final String ARG_SERVICES = "CheckoutFragment.ARG_SERVICES";
    public static final String ARG_USE_ACCOUNT_BALANCE = "CheckoutFragment.ARG_USE_ACCOUNT_BALANCE";
    public static final String ARG_CLASSES = "CheckoutFragment.ARG_CLASSES";
    public static final String ARG_IS_FOR_WAITLIST = "CheckoutFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_CLASS_SCHEDULE = "CheckoutFragment.ARG_CLASS_SCHEDULE";
    public static final String ARG_APPOINTMENT = "CheckoutFragment.ARG_APPOINTMENT";

    /**
     * These keys are used only in the saved state bundle, for values fetched from the server, so a
     * recreated fragment can skip fetching them again.
     */
    private static final String CLIENT_CC_SAVED_STATE = "CheckoutFragment.CLIENT_CC_SAVED_STATE";
    private static final String VALID_CC_SAVED_STATE = "CheckoutFragment.VALID_CC_SAVED_STATE";
    private static final String INFO_RETRIEVED_SAVED_STATE = "CheckoutFragment.INFO_RETRIEVED_SAVED_STATE";

    protected static final String TAG = CheckoutFragment.class.getSimpleName();
    /**
     * Built in onCreate from the studio location settings and used to format the displayed grand
     * total.
     */
    private NumberFormat currencyFormatter;

    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText postalCode;
    private TextView grandTotal;
    private TextView acceptedCards;
    private Button checkout;
    private ViewGroup newBillingCCView;
    private ViewGroup useStoredCCView;
    private TextView storedCCInfo;
    private CheckBox useStoredCC;
    private ViewGroup validatePasswordView;
    private EditText password;
    /**
     * Read by grandTotal, which loops over it, so it must be non-null before onCreateView shows
     * the total.
     */
    private ArrayList<Service> selectedServices;
    /**
     * When true, a positive account balance is taken off the displayed total and the flag is
     * passed to the checkout request, while the amount sent is computed without the deduction.
     */
    private boolean useAccountBalance;
    /**
     * Stored card from the GetClients lookup; null means none is known, and updateUI then hides
     * the stored card view and shows the new card form.
     */
    private ClientCreditCard clientCC;
    /**
     * Accepted card type names; null means they are not fetched yet or the last fetch failed, and
     * asyncGetAcceptedCard then requests them again.
     */
    private ArrayList<String> cardTypes;
    /**
     * Set true only by a successful GetClients response, so a client without a stored card is not
     * looked up again on every resume.
     */
    private boolean infoRetrieved;
    /**
     * Checkout request in flight; it is replaced on each attempt, including the penny difference
     * retry.
     */
    private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
    /**
     * Formats the chosen expiration as a two-digit month, a slash and a four-digit year.
     */
    private final SimpleDateFormat formatterMMYYYY = new SimpleDateFormat("MM/yyyy");
    /**
     * When non-null, a signup for these classes runs after checkout unless the response already
     * lists booked classes; it takes priority over appointmentToBook and
     * enrollmentClassScheduleToBook.
     */
    private ArrayList<ClassData> classesToBook;
    /**
     * Chooses the waitlist or registration confirmation in processBookedClasses and is sent with
     * the queued class signup.
     */
    private boolean isForWaitlist;

    // Async task for validate login.
    private AsyncValidateLoginRequest asyncValidateLoginRequest;

    // Async task to retrieve user info.
    private AsyncGetClientsRequest asyncGetClientsRequest;

    // Async task for getting cards list accepted by client.
    private AsyncGetAcceptedCardTypeRequest asyncGetAcceptedCardRequest;

    /**
     * Created in onCreateView; every progress, alert and error dialog in this fragment goes
     * through it.
     */
    private DialogHelper dialogHelper;

    /**
     * Class signup started by the post-checkout action; it is cancelled in onPause.
     */
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;

    /**
     * Opens the enrollment detail after checkout when neither classes nor an appointment were
     * given.
     */
    private ClassSchedule enrollmentClassScheduleToBook;

    /**
     * Opens the appointment detail after checkout when no classes were given.
     */
    private Appointment appointmentToBook;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the session end in onStop, so the analytics session follows the fragment's
        // started lifetime.
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read first; if a saved state exists, it then overrides the services,
        // classes, waitlist flag, appointment and schedule read here.
        Bundle args = getArguments();
        if (args != null) {
            // The unchecked casts assume the caller stored ArrayLists of Service and ClassData
            // under these keys.
            selectedServices = (ArrayList<Service>) args.getSerializable(ARG_SERVICES);
            useAccountBalance = args.getBoolean(ARG_USE_ACCOUNT_BALANCE);
            classesToBook = (ArrayList<ClassData>) args
                    .getSerializable(CheckoutFragment.ARG_CLASSES);
            isForWaitlist = args.getBoolean(CheckoutFragment.ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args
                    .getSerializable(CheckoutFragment.ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) args
                    .getSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE);
        }

        // Restoring clientCC, cardTypes and infoRetrieved lets onResume reuse them instead of
        // sending the lookups again.
        if (savedInstanceState != null) {
            // Retrieve state from saved instance
            clientCC = (ClientCreditCard) savedInstanceState.get(CLIENT_CC_SAVED_STATE);
            cardTypes = savedInstanceState.getStringArrayList(VALID_CC_SAVED_STATE);
            infoRetrieved = savedInstanceState.getBoolean(INFO_RETRIEVED_SAVED_STATE);
            selectedServices = (ArrayList<Service>) savedInstanceState
                    .getSerializable(CheckoutFragment.ARG_SERVICES);
            classesToBook = (ArrayList<ClassData>) savedInstanceState
                    .getSerializable(CheckoutFragment.ARG_CLASSES);
            isForWaitlist = savedInstanceState.getBoolean(CheckoutFragment.ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState
                    .getSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE);
            appointmentToBook = (Appointment) savedInstanceState
                    .getSerializable(CheckoutFragment.ARG_APPOINTMENT);
        }

        // Checkout currency follows the LocationMBOSettings.
        CredentialsManager credentialsManager = ((Application)getActivity().getApplication()).getCredentialsManager();
        LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        // The formatter needs the MBO settings to be available from the credentials manager when
        // the fragment is created.
        currencyFormatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(),
                                                        mboSettings.getUseRegionCurrency());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout, container, false);

        newBillingCCView = (ViewGroup) v.findViewById(R.id.new_credit_card);
        checkout = (Button) v.findViewById(R.id.checkout);
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        postalCode = (EditText) v.findViewById(R.id.postal_code);

        // Add listeners
        cardNumber.setOnFocusChangeListener(this);
        cardHolderName.setOnFocusChangeListener(this);
        cardExpirationDate.setOnFocusChangeListener(this);
        postalCode.setOnFocusChangeListener(this);

        grandTotal = (TextView) v.findViewById(R.id.grand_total);
        acceptedCards = (TextView) v.findViewById(R.id.checkout_accepted_cards);
        useStoredCCView = (ViewGroup)v.findViewById(R.id.stored_credit_card);
        storedCCInfo = (TextView)v.findViewById(R.id.stored_cc_info);
        useStoredCC = (CheckBox) v.findViewById(R.id.use_stored_cc);
        validatePasswordView = (ViewGroup) v.findViewById(R.id.confirm_password_container);
        password = (EditText) v.findViewById(R.id.password);
        dialogHelper = new DialogHelper(getActivity());

        // The card form and the password view start hidden; updateUI shows the right one once the
        // stored card lookup finishes or cached data is reused.
        newBillingCCView.setVisibility(View.GONE);
        validatePasswordView.setVisibility(View.GONE);
        // Toggling the box switches between the stored card summary with its password field and
        // the new card form.
        useStoredCC.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUI(isChecked);
            }
        });

        // Not focusable, so a tap reaches the click listener below and opens the month and year
        // picker instead of the keyboard; only changeDate sets this text.
        cardExpirationDate.setFocusable(false);

        checkout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // executeCheckout picks the stored card path or the new card path from the
                // checkbox and the known card.
                executeCheckout();
            }
        });

        cardExpirationDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picked date goes to mDateSetListener, which passes it to changeDate for the
                // past-month check.
                dialogHelper.showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, mDateSetListener);
            }

        });

        // Left blank until the accepted card types arrive or are read from the cache.
        acceptedCards.setText("");
        // The displayed total subtracts the account balance when allowed, while the amount sent at
        // checkout is computed without it.
        grandTotal.setText(currencyFormatter.format(grandTotal(true)));
        FMAButtonHelper.setButtonBackgroundColor(checkout,
                getResources().getColor(R.color.successAction));

        updateFieldStates();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The form is prefilled from the cached client first, then both lookups start; each one
        // returns at once with cached data when it has some.
        updateClientInfo();
        asyncGetAcceptedCard();
        asyncGetClientStoredCard();
    }

    private void updateClientInfo() {
        // Pre-populate the form with client info
        CredentialsManager cm = CredentialsManager.getInstance(getActivity());
        Client client = cm.getClient();

        // The cardholder name is the first and last name joined by one space; the user can still
        // edit it before checkout.
        cardHolderName.setText(String.format("%1$s %2$s",
                client.getFirstName(),
                client.getLastName()));
        postalCode.setText(client.getPostalCode());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending validation, lookup and signup requests are cancelled and their fields cleared
        // when the fragment pauses, and the progress dialog is hidden last. A cancelled client
        // lookup leaves infoRetrieved false, so the next resume sends it again.
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
            asyncValidateLoginRequest = null;
        }

        if (asyncGetAcceptedCardRequest != null) {
            asyncGetAcceptedCardRequest.cancel();
            asyncGetAcceptedCardRequest = null;
        }

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putSerializable(CLIENT_CC_SAVED_STATE, clientCC);
        outState.putStringArrayList(VALID_CC_SAVED_STATE, cardTypes);
        outState.putBoolean(INFO_RETRIEVED_SAVED_STATE, infoRetrieved);
        outState.putSerializable(CheckoutFragment.ARG_SERVICES, selectedServices);
        outState.putSerializable(CheckoutFragment.ARG_CLASSES, classesToBook);
        outState.putBoolean(CheckoutFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        outState.putSerializable(CheckoutFragment.ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE, enrollmentClassScheduleToBook);
    }

    /**
     * Fetches the client record only when no stored card is known and no earlier lookup succeeded;
     * otherwise it only refreshes the views from the current checkbox state.
     */
    private void asyncGetClientStoredCard() {
        if (clientCC == null && !infoRetrieved) {
            CredentialsManager credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
            String clientID = credentialsManager.getClient().getId();
            // Any older lookup is cancelled before the field is replaced by the new request.
            if (asyncGetClientsRequest != null) {
                asyncGetClientsRequest.cancel();
            }

            asyncGetClientsRequest = new AsyncGetClientsRequest("GetClientsRequest",
                    credentialsManager, clientID, true);

            // Stays up until the listener hides it on either success or error.
            dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);
            asyncGetClientsRequest.execute(createAsyncGetClientsRequestListener());
        } else {
            updateUI(useStoredCC.isChecked());
        }
    }

    private ServerRequestTaskListener<GetClientsResponse> createAsyncGetClientsRequestListener() {
        return new ServerRequestTaskListener<GetClientsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientsResponse response, String taskTag) {

                dialogHelper.hideModalProgressDialog();

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest response=" + response);
                }

                // Cleared first, so a later onPause does not try to cancel a task that has already
                // finished.
                asyncGetClientsRequest = null;
                if (response.isSuccess()) {
                    // Null when the client has no stored card, which makes updateUI show the new
                    // card form.
                    clientCC = response.getClient().getClientCreditCard();
                    // setChecked calls the listener, and so updateUI, only when the checked state
                    // changes, so when the new state equals the old one updateUI is called
                    // directly. Example: the box is unchecked and there is no stored card, so
                    // setChecked(false) changes nothing and updateUI(false) runs here.
                    boolean wasChecked = useStoredCC.isChecked();
                    // Default to check stored data if it exists
                    useStoredCC.setChecked(clientCC != null);
                    if ((clientCC != null) == wasChecked) {
                        updateUI(wasChecked);
                    }

                    // Set only after success; an unsuccessful response leaves it false, so the
                    // next resume asks again.
                    infoRetrieved = true;
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest error=" + exception);
                }

                // Kept false so the next onResume repeats the lookup.
                infoRetrieved = false;
                asyncGetClientsRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * With no stored card, the new card form is shown whatever the argument is. With a stored
     * card, the argument chooses between the card summary plus password field and the new card
     * form.
     */
    private void updateUI(boolean useStoredCC) {
        if(clientCC == null) {
            useStoredCCView.setVisibility(View.GONE);
            newBillingCCView.setVisibility(View.VISIBLE);
            validatePasswordView.setVisibility(View.GONE);
        } else {
            useStoredCCView.setVisibility(View.VISIBLE);
            newBillingCCView.setVisibility(useStoredCC ? View.GONE : View.VISIBLE);
            validatePasswordView.setVisibility(useStoredCC ? View.VISIBLE: View.GONE);

            if(useStoredCC) {
                // The summary is built from the card type, last four digits, expiration month and
                // expiration year.
                storedCCInfo.setText(
                        getString(R.string.stored_cc_info,
                                clientCC.getCardType(),
                                clientCC.getLastFour(),
                                clientCC.getExpMonth(),
                                clientCC.getExpYear()));
            }
        }
    }

    /**
     * Computes the total from the services, optionally applying the account balance.
     */
    private double grandTotal(boolean applyAccountBalance) {
        return grandTotal(applyAccountBalance, 0.0);
    }

    /**
     * An overridenValue of exactly zero means the total is computed from the services; any other
     * value is used as it is before the balance step.
     */
    private double grandTotal(boolean applyAccountBalance, double overridenValue) {
        double grandTotal = 0.00;
        if (overridenValue == 0.0) {
            double price;
            for (Service service : selectedServices) {
                price = service.getOnlinePrice();
                if (service.getAppliedPromo() != null) {
                    price = service.getPriceWithPromo();
                }
                // Tax is based on the promo price when a promo is applied, and on the online price
                // otherwise. It is worked out in decimal and truncated to cents.
                BigDecimal tax = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(service.getTaxRate()))
                        .setScale(2, BigDecimal.ROUND_DOWN);
                // Example: a price of 10.00 with a tax rate of 0.0825 gives a tax of 0.825, cut to
                // 0.82, so this service adds 10.82.
                grandTotal += price + tax.doubleValue();
            }
        } else {
            grandTotal = overridenValue;
        }

        // The balance is subtracted only when the caller asks for it and the fragment was opened
        // with ARG_USE_ACCOUNT_BALANCE. A zero or negative balance leaves the total unchanged, and a
        // balance above the total brings it to zero.
        if (useAccountBalance && applyAccountBalance) {
            // Example: a total of 30.00 with a balance of 12.50 gives 17.50, and with a balance of
            // 50.00 it gives 0.00.
            Application application = (Application) getActivity().getApplication();
            Client client = application.getCredentialsManager().getClient();
            if (client.getAccountBalance() > 0.0) {
                grandTotal -= Math.min(client.getAccountBalance(), grandTotal);
            }
        }

        return grandTotal;
    }

    /**
     * Requests the accepted card types only when none are cached; a cached list is shown right
     * away.
     */
    protected void asyncGetAcceptedCard() {
        if (cardTypes == null) {
            Application application = (Application) getActivity().getApplication();

            asyncGetAcceptedCardRequest = new AsyncGetAcceptedCardTypeRequest(
                    "GetServices", application.getCredentialsManager());

            asyncGetAcceptedCardRequest.execute(createGetAcceptedCardListener());
        } else {
            updateCreditCardTypes();
        }
    }

    private void updateCreditCardTypes() {
        // Joins the names with a comma and a space into the accepted cards message; a null or
        // empty list clears the label.
        if (cardTypes != null && cardTypes.size() > 0) {
            String cards = TextUtils.join(", ", cardTypes);
            acceptedCards.setText(getString(R.string.checkout_cards_accepted, cards));
        } else {
            acceptedCards.setText("");
        }
    }

    private ServerRequestTaskListener<GetAcceptedCardTypeResponse> createGetAcceptedCardListener() {
        return new ServerRequestTaskListener<GetAcceptedCardTypeResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetAcceptedCardTypeResponse response, String taskTag) {

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetAcceptedCardType response=" + response);
                }

                asyncGetAcceptedCardRequest = null;
                if (response.isSuccess()) {
                    // The list is copied on success; an unsuccessful response clears it, so the
                    // next resume asks again.
                    cardTypes = new ArrayList<String>(response.getCards());
                } else {
                    cardTypes = null;
                }

                updateCreditCardTypes();
                updateFieldStates();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // On error, the label keeps whatever text it had, and the null list makes the next
                // resume fetch again.
                cardTypes = null;
                updateFieldStates();

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetAcceptedCardType error=" + exception);
                }

                asyncGetAcceptedCardRequest = null;
            }
        };
    }

    /**
     * Removes leading and trailing whitespace from the four card fields. It runs when a field
     * loses focus, after the card list arrives, after a date is picked and after a checkout error.
     */
    private void updateFieldStates() {
        // Trim space from the edit boxes.
        cardNumber.setText(cardNumber.getText().toString().trim());
        cardHolderName.setText(cardHolderName.getText().toString().trim());
        cardExpirationDate.setText(cardExpirationDate.getText().toString().trim());
        postalCode.setText(postalCode.getText().toString().trim());
    }

    /**
     * Month and year sent with a new card; only changeDate sets them, so they stay null until a
     * valid date is picked.
     */
    private String selectedExpDateMonth;
    private String selectedExpDateYear;

    // Date picker
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                changeDate(dayOfMonth, monthOfYear, year);
            }
    };

    /**
     * Both dates are set to the first of their month, so any month from the current one onward is
     * accepted and only earlier months are rejected.
     */
    private void changeDate(int day, int month, int year) {
        Calendar now = Calendar.getInstance();
        GregorianCalendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);

        GregorianCalendar selectedExpDate = new GregorianCalendar(year, month, 1);

        // A rejected date leaves the field and the stored month and year unchanged and shows an
        // alert.
        if (selectedExpDate.before(today)) {
            dialogHelper.showAlertDialog(android.R.string.dialog_alert_title,
                    R.string.dialog_expiration_date_invalid);
        } else {
            // The field shows month/year, as in "12/" followed by the year.
            cardExpirationDate.setText(formatterMMYYYY.format(selectedExpDate.getTime()));
            // The picker month is zero-based and is stored one-based without padding, so a picked
            // month index of 2 is stored as "3" while the field shows "03".
            selectedExpDateMonth = ""+(month+1);
            selectedExpDateYear = ""+year;
        }

        updateFieldStates();
    }

    /**
     * Only the card number is checked, with the Luhn checksum; the holder name, postal code and
     * expiration date are passed on as typed.
     */
    private boolean validateNewCCFields() {
        String cardNumberStr = cardNumber.getText().toString();
        if(CreditCardHelper.luhnTest(cardNumberStr) == false) {
            return false;
        }

        return true;
    }

    /**
     * Checkout with the total computed from the services.
     */
    protected void asyncCheckoutShoppingCartCard() {
        asyncCheckoutShoppingCartCard(0.00);
    }

    /**
     * A positive override is sent as the total; otherwise the services total is sent without the
     * account balance deduction, and useAccountBalance is passed to the request separately.
     */
    protected void asyncCheckoutShoppingCartCard(double overrideCalculatedValue) {
        Runnable postCheckout = null;

        Application application = (Application) getActivity().getApplication();

        // The send-location-ID flag comes from the gym settings and is forwarded to the checkout
        // request.
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();

        boolean executeCheckout = true;
        double grandTotal;
        if (overrideCalculatedValue >0.0) {
            grandTotal = overrideCalculatedValue;
        } else {
            grandTotal = grandTotal(false);
        }

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);

        // Email confirmation defaults to true when the preference was never set.
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

        // Perform asynchronous request to checkout.
        if (useStoredCC.isChecked() == false) {
            if (validateNewCCFields()) {
                dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);

                asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                        "CheckoutShoppingCart", application.getCredentialsManager(),
                        cardNumber.getText().toString(),
                        cardHolderName.getText().toString(),
                        postalCode.getText().toString(),
                        selectedExpDateMonth,
                        selectedExpDateYear,
                        selectedServices,
                        String.valueOf(grandTotal),
                        useAccountBalance,
                        sendLocationIDOnCheckout,
                        sendEmailPreference);
            } else {
                executeCheckout = false;
                dialogHelper.showAlertDialog(R.string.dialog_error_title,
                        R.string.checkout_cc_number_invalid);
            }
        } else {
            // The stored card path identifies the card by its last four digits; executeCheckout
            // reaches it only after the login validation succeeds.
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);

            String lastFourCC = clientCC.getLastFour();
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    "CheckoutShoppingCart", application.getCredentialsManager(), lastFourCC,
                    selectedServices, String.valueOf(grandTotal), useAccountBalance,
                    sendLocationIDOnCheckout, sendEmailPreference);
        }

        // The post-checkout action is chosen in this order: class signup for the given classes,
        // then the appointment detail, then the enrollment detail. With none of these, it stays
        // null and the success handler pops to the root.
        if (classesToBook != null) {
            // Class IDs keep the order of classesToBook.
            Integer[] classIDs = new Integer[classesToBook.size()];
            for (int i = 0; i < classesToBook.size(); i++) {
                ClassData classData = classesToBook.get(i);
                classIDs[i] = classData.getId();
            }

            postCheckout = new Runnable() {
                @Override
                public void run() {
                    asyncAddClientsToClasses(application.getCredentialsManager(), classIDs, isForWaitlist);
                }
            };
        } else if (appointmentToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(appointmentToBook));
                }
            };
        } else if (enrollmentClassScheduleToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(enrollmentClassScheduleToBook));
                }
            };
        }

        // executeCheckout is false only when the new card number fails the Luhn check. The
        // listener receives the client ID for analytics and the chosen post-checkout action.
        if (executeCheckout) {
            asyncCheckoutShoppingCartRequest.execute(createCheckoutShoppingCartListener(application.getCredentialsManager().getClientId(), postCheckout));
        }
    }

    /**
     * Handles the checkout result. The penny difference retry leaves the progress dialog up for
     * the next request, while the other outcomes hide it.
     */
    private ServerRequestTaskListener<CheckoutShoppingCartResponse> createCheckoutShoppingCartListener(final String clientId, final Runnable postCheckout) {
        return new ServerRequestTaskListener<CheckoutShoppingCartResponse>() {
            @Override
            public void onServerRequestTaskComplete(final CheckoutShoppingCartResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "CheckoutShoppingCart response=" + response);
                }

                asyncCheckoutShoppingCartRequest = null;
                // Every completed checkout is logged with the client ID, the balance flag and the
                // response status, whether it succeeded or not.
                Map<String, String> parameters = ((Application)getActivity().getApplication()).getFlurryParameters();
                parameters.put("clientID", clientId);
                parameters.put("UseAccountBalance", String.valueOf(useAccountBalance));
                parameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("CheckoutShoppingCartWithClient", parameters);

                if (response.isSuccess()) {
                    dialogHelper.hideModalProgressDialog();
                    // The next step waits until the user dismisses the success dialog.
                    dialogHelper.showAlertDialog(R.string.check_out, R.string.checkout_success,
                            new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Handle booked classes, or run the post-checkout action.
                                    List<ClassData> bookedClasses = response.getClasses();
                                    // Classes booked by the checkout itself take precedence over
                                    // postCheckout.
                                    if (bookedClasses != null && bookedClasses.size() > 0) {
                                        processBookedClasses(bookedClasses, clientId, response.getStatus(), isForWaitlist);
                                    } else if (postCheckout != null) {
                                        postCheckout.run();
                                    } else {
                                        ((MainNavigationActivity)getActivity()).popFragmentStackToRoot();
                                    }
                                }
                            });
                } else {
                    // Failures are handled in this order: a known humanized message is shown;
                    // otherwise a positive penny difference sends the checkout again with that
                    // value as the total; otherwise the server's message is shown.
                    if (response.getHumanizedMessageResource() != R.string.empty_message) {
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showAlertDialog(
                                R.string.dialog_error_title,
                                response.getHumanizedMessageResource(),
                                null);
                    } else if (response.getPennyDiff() > 0.0) {
                        // The retry rebuilds the request the same way, with the stored card's last
                        // four digits or the current form values, and its positive override
                        // becomes the total sent.
                        double valueNeeded = response.getPennyDiff();
                        asyncCheckoutShoppingCartCard(valueNeeded);
                    } else {
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showAlertDialog(
                                getString(R.string.dialog_error_title),
                                response.getMessage(), null);
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // The card fields are trimmed before the connection error is shown.
                updateFieldStates();

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "CheckoutShoppingCart error=" + exception);
                }

                asyncCheckoutShoppingCartRequest = null;

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Logs the booked class IDs, then shows a waitlist or registration confirmation naming the
     * first booked class, and then leads to the schedule screen.
     */
    private void processBookedClasses(final List<ClassData> bookedClasses, String clientId, String responseStatus, final boolean isForWaitlist) {
        Map<String, String> parameters;
        parameters = ((Application)getActivity().getApplication()).getFlurryParameters();

        // The IDs keep the response order and are joined with commas for the analytics event.
        Integer[] classIDs = new Integer[bookedClasses.size()];
        for (int i = 0; i < bookedClasses.size(); i++) {
            ClassData classData = bookedClasses.get(i);
            classIDs[i] = classData.getId();
        }

        parameters = ((Application)getActivity().getApplication()).getFlurryParameters();
        parameters.put("clientID", clientId);
        parameters.put("classIDs", TextUtils.join(",", classIDs));
        parameters.put("isWaitList", String.valueOf(isForWaitlist));
        parameters.put("API response Status", responseStatus);
        FlurryAgent.logEvent("CheckoutShoppingCartWithClasses", parameters);

        String className = "";

        // className stays empty when the first class has no description. The registration and
        // waitlist messages are then formatted with an empty name.
        if (bookedClasses != null && bookedClasses.size() > 0) {
            ClassData cClass = bookedClasses.get(0);
            ClassDescription cDescription = cClass.getClassDescription();
            if (cDescription != null) {
                className = cDescription.getName();
            }
        }

        // On the waitlist path, dismissing the info dialog switches to the schedule screen.
        if (isForWaitlist) {
            // We're signing up for a waitlist.
            String title = getString(R.string.dialog_success_title);
            String message = getString(
                    R.string.dialog_client_added_to_wait_list_message,
                    className);
            dialogHelper.showInfoDialog(title, message,
                    new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((MainNavigationActivity) getActivity()).switchToScheduleFragment();
                        }
                    });
        } else {
            // On the registration path, dismissing the dialog opens a second dialog offering
            // calendar entries for every booked class. The no answer goes straight to the schedule
            // screen; the yes answer passes a callback to CalendarHelper that does the same.
            String dialogMessage = getString(R.string.dialog_now_you_registered_message, className);
            dialogHelper.showAlertDialog(getString(R.string.dialog_ready_title), dialogMessage,
                    new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Ask whether to add the booked classes to the calendar.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.class_signup_add_event_calendar_title)
                                    .setIcon(android.R.drawable.ic_popup_reminder)
                                    .setMessage(R.string.class_signup_add_event_calendar_text)
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    CalendarHelper.addClassesToCalendar(getActivity(),
                                                            bookedClasses, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                                    ((MainNavigationActivity) getActivity()).switchToScheduleFragment();
                                                                }
                                                            });
                                                }
                                            })
                                    .setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MainNavigationActivity) getActivity()).switchToScheduleFragment();
                                                }
                                            })
                                    .show();
                        }
                    });
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Trims the card fields whenever any of them loses focus.
        if (!hasFocus) {
            updateFieldStates();
        }
    }

    /**
     * With a stored card in use, the password must meet the minimum length, then the login is
     * validated, and only then is the checkout sent. Otherwise the new card checkout is sent
     * directly.
     */
    private void executeCheckout() {
        if (clientCC != null && useStoredCC.isChecked()) {
            if (isValidPassword(password.getText().toString())) {
                asyncValidateLogin();
            } else {
                // The minimum passed here is the one isValidPassword checks, so the message shows
                // the real limit.
                dialogHelper.showAlertDialog(
                        getString(R.string.dialog_validation_error_title),
                        getString(R.string.dialog_invalid_password_message,
                                Integer.valueOf(ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH)));
            }
        } else if (clientCC == null || useStoredCC.isChecked() == false) {
            // This condition is the complement of the first one, so every click takes one of the
            // two branches.
            asyncCheckoutShoppingCartCard();
        }
    }

    /**
     * Validates the typed password against the client's username, falling back to the email when
     * the username is null or empty; a successful check starts the stored card checkout.
     */
    protected void asyncValidateLogin() {
        // Any earlier pending validation is cancelled before its field is replaced.
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
        }

        CredentialsManager credentialsManager = ((Application) getActivity()
                .getApplication()).getCredentialsManager();

        Client client = credentialsManager.getClient();
        String username = credentialsManager.getClientUsername();

        if (username == null || "".equals(username)) {
            username = client.getEmail();
        }

        asyncValidateLoginRequest = new AsyncValidateLoginRequest(
                "ValidateLogin", credentialsManager,
                username, password.getText().toString());

        asyncValidateLoginRequest.execute(createAysncValidateLoginListener());
        // On failure the listener hides this dialog; on success it stays up until the checkout
        // result hides it.
        dialogHelper.showModalProgressDialog(R.string.checkout_validating);
    }

    private ServerRequestTaskListener<ValidateLoginResponse> createAysncValidateLoginListener() {
        return new ServerRequestTaskListener<ValidateLoginResponse>() {

            @Override
            public void onServerRequestTaskComplete(ValidateLoginResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "ValidateLogin response=" + response);
                }

                asyncValidateLoginRequest = null;

                // A null or unsuccessful response is reported as a login error, not a connection
                // error.
                if (response != null && response.isSuccess()) {
                    asyncCheckoutShoppingCartCard();
                } else {
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title,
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

                // An ApplicationException is shown as a credentials error; any other exception is
                // shown as a connection error.
                if (exception instanceof ApplicationException) {
                    dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title,
                            R.string.checkout_validation_error);
                } else {
                    dialogHelper.showConnectionErrorDialog();
                }
            }

        };
    }

    /**
     * Checks only the length against the configured minimum, not the content.
     */
    private static boolean isValidPassword(String password) {
        return password.length() >= ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH;
    }

    /**
     * Signs the client up for the classes after checkout, using the same email confirmation
     * preference as the checkout.
     */
    protected void asyncAddClientsToClasses(CredentialsManager credentialsManager,
            Integer[] classIds, boolean isForWaitlist) {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);

        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

        asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest(
                "AddClientToClass", credentialsManager, credentialsManager.getClientId(), classIds,
                isForWaitlist, sendEmailPreference);
        // The listener hides this dialog on success and on error.
        dialogHelper.showModalProgressDialog();
        asyncAddClientsToClassesRequest
                .execute(createAddClientsesToClassListener(credentialsManager.getClientId(),
                        classIds, isForWaitlist));
    }

    /**
     * On success, the returned classes go to processBookedClasses; on failure, the server's merged
     * error messages fill the class signup error text.
     */
    private ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsesToClassListener(
            final String clientId, final Integer[] classIds, final boolean isWaitList) {
        return new ServerRequestTaskListener<AddClientsToClassesResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddClientsToClassesResponse response, String taskTag) {

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses response=" + response);
                }

                dialogHelper.hideModalProgressDialog();
                if (response.isSuccess()) {
                    List<ClassData> bookedClasses = response.getClasses();
                    processBookedClasses(bookedClasses, clientId, response.getStatus(), isForWaitlist);
                } else {
                    dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
                            getString(R.string.class_signup_error_message, response.getMergedErrorMessages()));
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses error=" + exception);
                }

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }
}
