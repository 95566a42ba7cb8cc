/*
 * Shows the services in a shopping cart, prices them and checks them out for the signed-in client.
 * Totals come from each service's online or promo price, with tax truncated to cents per service.
 * The client's account balance is fetched on resume until one fetch succeeds, and can be applied
 * as credit through a prompt or the toggle button. A promo code typed into the text field is
 * looked up on the server and offered to the services before the totals are redrawn. Checkout
 * sends an anonymous user to login, submits a free or credit-covered cart directly, or hands the
 * cart to a separate checkout fragment. After a direct checkout succeeds, the booked classes or a
 * pending class, appointment or enrollment booking decide where the user goes next.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOPromo;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetPromoForClientWithPromoCodeRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shopping Cart List fragment
 * 
 */
public class ShoppingCartFragment extends ListFragment  {

	// Log variables
	protected static final String TAG = ShoppingCartFragment.class.getSimpleName();

	// Flurry analytics
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the cart is one analytics
		// session.
		FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	/**
	 * Fragment arguments
	 * Required Arguments:
	 * 		ARG_SERVICES
	 */
	public static final String ARG_SERVICES = "ShoppingCart.ARG_SERVICES";
	/**
	 * Optional extras for the step after a direct checkout; if more than one is set, classes win
	 * over the appointment and the appointment over the enrollment.
	 */
	public static final String ARG_CLASSES = "ShoppingCart.ARG_CLASSES";
	/**
	 * Read with getBoolean, so a missing value means a normal booking rather than a waitlist one.
	 */
	public static final String ARG_IS_FOR_WAITLIST = "GetClassesFragment.ARG_IS_FOR_WAITLIST";
	public static final String ARG_APPOINTMENT = "ShoppingCart.ARG_APPOINTMENT";
	public static final String ARG_ENROLLMENT = "ShoppingCart.ARG_ENROLLMENT";

    /**
     * Request code handed to the login activity when an anonymous user presses checkout.
     */
    public static final int LOGIN_REQUEST_CODE = 50;

	// State
	private static final String SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED = "ShoppingCartFragment.SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED";
	/**
	 * Bundle keys for the two balance flags; the cart contents themselves are saved under the ARG_
	 * keys.
	 */
	private static final String SAVED_INSTANCE_USE_ACCOUNT_BALANCE = "ShoppingCartFragment.SAVED_INSTANCE_USE_ACCOUNT_BALANCE";

	// Server request tasks
	private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;	
	/**
	 * Handles to in-flight requests; the balance, class-booking and promo requests are cancelled
	 * in onPause, and the balance and promo ones also before a new one of the same kind starts.
	 */
	private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
	private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
	private AsyncGetPromoForClientWithPromoCodeRequest asyncGetPromoForClientWithPromoCodeRequest;

	// Locale derived info
	private NumberFormat formatter;

	// Credentials
	private CredentialsManager credentialsManager;

	// Views
	private View taxContainer;
	private TextView taxTotal;
	private TextView subtotal;
	private TextView subtotalTaxIncluded;
	private TextView total;
	private TextView appliedCredit;
	private Button removeBalance;
	private Button checkout;
	private TextView appliedCreditLabel;
	private EditText promoCode;
	/**
	 * Cart contents; when null, updateUI shows zero tax and total.
	 */
	private ArrayList<Service> selectedServices;
	private ArrayList<ClassData> classesToBook;
	/**
	 * When true, classes are booked onto the waitlist and the success dialog sends the user to the
	 * schedule instead of offering a calendar entry.
	 */
	private boolean isForWaitlist;
	private Appointment appointmentToBook;
	private ClassSchedule enrollmentClassScheduleToBook;

	// Dialogs
	protected DialogHelper dialogHelper;

	/**
	 * Set only after a successful balance fetch; while false, onResume asks the server again
	 * whenever the subtotal is positive.
	 */
	private boolean clientAccountBalanceRetrieved;

	/**
	 * Whether the balance is deducted in the displayed total and whether a credit-covered cart can
	 * be checked out directly; flipped by the toggle button and set by the balance prompt.
	 */
	private boolean useAccountBalance;

	/**
	 * Reads the cart from the arguments and builds the currency formatter from the studio locale;
	 * a cart saved by rotation later overrides these values in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve arguments passed to fragment
		Bundle args = getArguments();
		// Without arguments the cart fields stay null or false.
		if (args != null) {
			// Get selected services
			selectedServices= (ArrayList<Service>) args.getSerializable(ShoppingCartFragment.ARG_SERVICES);
			classesToBook = (ArrayList<ClassData>) args.getSerializable(ShoppingCartFragment.ARG_CLASSES);
			isForWaitlist = args.getBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST);
			appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
			enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ARG_ENROLLMENT);
		}

		// Create dialog helper
		dialogHelper = new DialogHelper(getActivity());

		// Retrieve shared credentials manager
		credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();

		// Get location MBO settings
		LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();

		// Initialize formatter for prices
		formatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());

	}

	/**
	 * Inflates the layout, wires the checkout button, balance toggle and promo field, and restores
	 * a saved cart; totals are drawn later in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment  
		View v = inflater.inflate(R.layout.fragment_shoppingcart, container, false);

		// Initialize views
		taxContainer = v.findViewById(R.id.shoppingcart_taxcontainer);
		taxTotal = (TextView) v.findViewById(R.id.shoppingcart_taxes);
		total = (TextView) v.findViewById(R.id.shoppingcart_total);
		subtotalTaxIncluded = (TextView) v.findViewById(R.id.shoppingcart_tax_included);
		appliedCredit = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit);
		subtotal = (TextView) v.findViewById(R.id.shoppingcart_subtotal);
		appliedCreditLabel = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit_label);
		promoCode= (EditText) v.findViewById(R.id.shoppingcart_promo_code);

		// Initialize action buttons
		checkout = (Button) v.findViewById(R.id.checkout_button);
		checkout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkoutPressed();
			}
		});

		// Initialize Remove balance action button
		removeBalance = (Button) v.findViewById(R.id.remove_button);
		// Starts red; updateUI then sets the final color and label from useAccountBalance.
		FMAButtonHelper.setButtonBackgroundColor(removeBalance, getResources().getColor(R.color.cancelAction));
		removeBalance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the flag only changes the display and the checkout route; no server
				// call is made here.
				useAccountBalance = !useAccountBalance;
				updateUI();               
			}
		});

		FMAButtonHelper.setButtonBackgroundColor(checkout, getResources().getColor(R.color.successAction));

		// Restore instance state on rotation
		if (savedInstanceState != null) {
			// Saved values take precedence over the arguments read in onCreate.
			clientAccountBalanceRetrieved = savedInstanceState.getBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED);
			useAccountBalance = savedInstanceState.getBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE);
			selectedServices= (ArrayList<Service>) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_SERVICES);
			classesToBook = (ArrayList<ClassData>) savedInstanceState.getSerializable(ShoppingCartFragment.ARG_CLASSES);
			isForWaitlist = savedInstanceState.getBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST);
			enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ARG_ENROLLMENT);
			appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);

		}
		// Register an on EditorActionListener so that we can capture the "done" button to check the promo code
		promoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's Done action looks the code up; other editor actions are
				// ignored.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String promoText = v.getText().toString();
					checkForPromoCode(promoText);
				}
				// Returning false leaves the action unconsumed, so the default Done handling still
				// runs.
				return false;
			}
		});
		
		return v;
	}

	/**
	 * Non-empty text goes to the server; empty text removes promos from every service at once.
	 */
	protected void checkForPromoCode(String promoCode) {
		if (promoCode.length() > 0) {
			getPromosWithPromoCode(promoCode);
		} else {
			applyPromoToServices(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both balance flags and the full cart are saved, so a rotation neither repeats the
		// balance prompt nor loses the cart.
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED, clientAccountBalanceRetrieved);
		outState.putBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE, useAccountBalance);
		outState.putSerializable(ShoppingCartFragment.ARG_SERVICES, selectedServices);
		outState.putSerializable(ShoppingCartFragment.ARG_CLASSES, classesToBook);
		outState.putBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
		outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
		outState.putSerializable(ARG_ENROLLMENT, enrollmentClassScheduleToBook);
	}

	/**
	 * Branches are checked in order: anonymous users log in first, a zero total goes out as a comp
	 * sale, a total covered by opted-in credit is checked out directly, otherwise card payment
	 * through the checkout fragment if the studio allows it, else an error.
	 */
	private void checkoutPressed() {
		Application application = (Application) getActivity().getApplication();
		GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
		// Read up front but only consulted once the free and credit-covered cases have been ruled
		// out.
		boolean disableCCPayments = settings.getDisableCCPayments();
		// Anonymous user, have to login
		if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startLoginActivityForResult(getActivity(), LOGIN_REQUEST_CODE);

            // Comp a sale? checkout without payment
		} else if (isCompSale()) {
			executeCompSale();

		} else if (isCreditEnough() && useAccountBalance) {
			// Credit must both cover the whole total and be switched on; e.g. a total of 30 with a
			// balance of 40 goes this way only if the user accepted the credit.
			executeCheckoutWithEnoughCredit();   
			// Do not disable CC payments? Proceed to checkout fragment
		} else if (!disableCCPayments) {
			// The cart, the credit flag and any pending booking go to the checkout fragment, which
			// takes over payment.
			FragmentActivity parent = getActivity();
			((MainNavigationActivity) parent).addFragmentToStack(NavigationActivityHelper.getCheckoutFragment(selectedServices, useAccountBalance, classesToBook, appointmentToBook, enrollmentClassScheduleToBook, isForWaitlist));  	
		} else {
			dialogHelper.showAlertDialog(R.string.dialog_error_title, R.string.shoppingcart_account_balance_not_enough, null);
		}
	}

	/**
	 * Non-comp checkout; the amount sent is worked out in asyncCheckoutShoppingCartCard.
	 */
	private void executeCheckoutWithEnoughCredit() {
		asyncCheckoutShoppingCartCard(false);
	}

	/**
	 * Comp checkout: the request carries no amount.
	 */
	private void executeCompSale() {
		asyncCheckoutShoppingCartCard(true);
	}

	/**
	 * Update shopping cart UI about total, subtotal, etc. Also display applied
	 * credit and update remove balance button to state.
	 * 
	 */
	private void updateUI() {
		// A null cart shows zero tax and total and leaves the other fields untouched.
		if (selectedServices != null) {
			// Update list of services in cart
			setListAdapter(new ServicesArrayAdapter(getActivity(), credentialsManager, selectedServices));

			// Grand total is the subtotal plus the per-service truncated tax; the tax-included
			// amount is only shown as a note and is not added.
			double taxGrandTotal = getTaxTotal();
			double subtotal = getSubTotal();
			double grandTotal = subtotal + taxGrandTotal;
			double accountBalance = 0;
			double taxIncluded = getTaxIncluded();

			// The balance counts only while the user has opted in; otherwise the applied credit is
			// zero.
			if (credentialsManager.getClient() != null && useAccountBalance) {
				accountBalance = credentialsManager.getClient().getAccountBalance();
			}
			
			// With included tax the label reads the subtotal text followed by the included-tax
			// note carrying the formatted amount.
			if (taxIncluded > 0) {
				String subtotalString = String.format("%1$s  %2$s", getString(R.string.shoppingcart_subtotal), getString(R.string.shoppingcart_taxes_included, formatter.format(taxIncluded)));
				subtotalTaxIncluded.setText(subtotalString);
			} else {
				subtotalTaxIncluded.setText(R.string.shoppingcart_subtotal);
			}

			// Credit is capped at the grand total, so a large balance only brings the total to
			// zero: total 50 with balance 20 shows 30 and -20 applied; balance 80 shows 0 and -50
			// applied.
			double appliedCredit = (accountBalance > grandTotal) ? grandTotal : accountBalance;

			// Taxes 
			taxContainer.setVisibility((taxGrandTotal > 0) ? View.VISIBLE : View.INVISIBLE);
			taxTotal.setText(formatter.format(taxGrandTotal));


			// Subtotal
			this.subtotal.setText(formatter.format(subtotal));

			// Total
			total.setText(formatter.format(grandTotal - appliedCredit));

			// Hide or display remove balance button based on account balance
			removeBalance.setVisibility((credentialsManager.getClient() != null && credentialsManager.getClient().getAccountBalance() > 0 ) ? View.VISIBLE : View.INVISIBLE);
			// The button offers to remove or apply credit depending on the flag; it is visible
			// whenever the stored client has a positive balance, whether or not that credit is in
			// use.
			int successActionColor = getResources().getColor(R.color.successAction);
			int cancelActionColor = getResources().getColor(R.color.cancelAction);
			if (useAccountBalance) {
				FMAButtonHelper.setButtonBackgroundColor(removeBalance, cancelActionColor);
				removeBalance.setText(R.string.shoppingcart_remove_applied_credit);
				appliedCreditLabel.setTextColor(successActionColor);
				this.appliedCredit.setTextColor(successActionColor);
			} else {
				int normalLabelColor = getResources().getColor(R.color.serviceLabelNormal);
				FMAButtonHelper.setButtonBackgroundColor(removeBalance, successActionColor);
				removeBalance.setText(R.string.shoppingcart_apply_credit);
				appliedCreditLabel.setTextColor(normalLabelColor);
				this.appliedCredit.setTextColor(normalLabelColor);
			}
			// Display applied credit
			this.appliedCredit.setText(formatter.format(-appliedCredit));

		} else {
			taxTotal.setText(formatter.format(0));
			total.setText(formatter.format(0));
		}
	}

	/**
	 * Sums each service's tax-included amount truncated to cents, e.g. 1.239 and 0.455 give 1.23 +
	 * 0.45 = 1.68.
	 */
	private double getTaxIncluded() {
		double result = 0;
		for (Service service : selectedServices) {
			double number = service.getTaxIncluded();
			BigDecimal bdNumber = BigDecimal.valueOf(number).setScale(2, BigDecimal.ROUND_DOWN);
			result = result + bdNumber.doubleValue();
		}
		return result;
	}

	/**
	 * Exact comparison, so only a total that adds up to exactly zero, such as an all-free or empty
	 * cart, counts as a comp sale.
	 */
	private boolean isCompSale() {
		double grandTotal = getSubTotal() + getTaxTotal();
		return (grandTotal == 0);
	}


	/**
	 * True when the stored balance covers the whole grand total, regardless of useAccountBalance:
	 * total 30 with balance 40 caps the credit at 30 and leaves 0; balance 20 leaves 10. Without a
	 * stored client the balance is 0, so only a zero total passes.
	 */
	private boolean isCreditEnough() {
		double grandTotal = getSubTotal() + getTaxTotal();
		double accountBalance = 0;
		if (credentialsManager.getClient() != null) {
			accountBalance = credentialsManager.getClient().getAccountBalance();
		}
		double appliedCredit = (accountBalance > grandTotal) ? grandTotal : accountBalance;
		return (grandTotal - appliedCredit == 0);
	}

	/**
	 * Calculate taxes total
	 */
	private double getTaxTotal() {
		// The running total is a float, so each addition is done at float precision and the result
		// is widened back to double on return.
		float result = 0;
		for (Service service : selectedServices) {
			double appliedPrice = service.getOnlinePrice();
			// A service carrying a promo is taxed on its promo price rather than its online price.
			if (service.getAppliedPromo() != null) {
				appliedPrice = service.getPriceWithPromo();
			}
			// Tax is worked out in decimal and truncated to cents per service, not on the sum, e.g.
			// 19.99 at a rate of 0.1 gives 1.999, counted as 1.99; two services each taxed 0.005 add
			// nothing.
			BigDecimal bdNumber = BigDecimal.valueOf(appliedPrice).multiply(BigDecimal.valueOf(service.getTaxRate()))
					.setScale(2, BigDecimal.ROUND_DOWN);
			result = (float) (result + bdNumber.doubleValue());
		}
		return result;
	}

	/**
	 * Calculate subtotal
	 */
	private double getSubTotal() {
		// Adds each service's promo price when a promo is applied, otherwise its online price,
		// accumulating in a float like getTaxTotal; e.g. 20 online plus 15 with a promo gives 35.
		float result = 0;
		for (Service service : selectedServices) {
			double appliedPrice = service.getOnlinePrice();
			if (service.getAppliedPromo() != null) {
				appliedPrice = service.getPriceWithPromo();
			}
			result = (float) (result + appliedPrice);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Totals are drawn before the balance fetch; the fetch redraws them only once the user
		// answers the credit prompt.
		updateUI();
		// A free cart skips the fetch, since there is nothing for credit to pay.
		if (!clientAccountBalanceRetrieved && getSubTotal() > 0.00) {
			getAsyncGetClientAccountBalancesRequest();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the balance, class-booking and promo requests and hides any progress dialog; the
		// checkout request is not cancelled here.
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
			asyncGetClientAccountBalancesRequest = null;
		}
		if (asyncAddClientsToClassesRequest != null) {
			asyncAddClientsToClassesRequest.cancel();
			asyncAddClientsToClassesRequest = null;
		}
		if (asyncGetPromoForClientWithPromoCodeRequest != null) {
			asyncGetPromoForClientWithPromoCodeRequest.cancel();
			asyncGetPromoForClientWithPromoCodeRequest = null;
		}

		dialogHelper.hideModalProgressDialog();

	}

	/**
	 * Replaces any pending balance request, shows a modal progress dialog and fetches the current
	 * client's balance.
	 */
	private void getAsyncGetClientAccountBalancesRequest() {
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
		}
		asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest("GetClientAccountBalancesRequest", credentialsManager, credentialsManager.getClientId());
		dialogHelper.showModalProgressDialog(R.string.getclasses_retrieving_account_balance);
		asyncGetClientAccountBalancesRequest.execute(createAsyncGetClientAccountBalancesRequestListener());  

	}

	private AsyncServerRequestTask.ServerRequestTaskListener<GetClientAccountBalancesResponse> createAsyncGetClientAccountBalancesRequestListener() {
		return new AsyncServerRequestTask.ServerRequestTaskListener<GetClientAccountBalancesResponse>() {

			// On success the balance is written into the stored client, or the returned client
			// becomes the stored one, and the retrieved flag stops further fetches.
			@Override
			public void onServerRequestTaskComplete(final GetClientAccountBalancesResponse response, String taskTag) {

				// Hide dialog
				dialogHelper.hideModalProgressDialog();

				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetClientsRequest response=" + response);
				}

				// Clear request
				asyncGetClientAccountBalancesRequest = null;

				// Check for success
				if (response.isSuccess()) {
					Client storedClient = credentialsManager.getClient();
					Double balance = response.getClient().getAccountBalance();
					String balanceString = formatter.format(balance);
					clientAccountBalanceRetrieved = true;
					if (storedClient != null) {
						storedClient.setAccountBalance(balance);
					} else {
						credentialsManager.setClient(response.getClient());	
					}	

					// A positive balance prompts the user, and either answer sets the flag and
					// redraws; a zero or negative balance just turns credit off.
					if (balance > 0) {
						// Ask if customer wants to use their credit
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.shoppingcart_account_balance_available_title)
						.setIcon(R.drawable.ic_money)
						.setMessage(getString(R.string.shoppingcart_account_balance_available_alert, balanceString))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Enable use of credit
								useAccountBalance = true;
								updateUI();

							}})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									useAccountBalance = false;
									updateUI();
								}

							}).show();

					} else {
						useAccountBalance = false;
					}

				} else {
					// A failed response leaves the flag false, so the next onResume fetches again.
					clientAccountBalanceRetrieved = false;
				}
				
			} 

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetClientsRequest error=" + exception);
				}
				// Clearing the flag lets the next onResume retry after a connection error.
				clientAccountBalanceRetrieved = false;
				asyncGetClientAccountBalancesRequest = null;
				dialogHelper.hideModalProgressDialog();

				// Show error message to user
				dialogHelper.showConnectionErrorDialog();
			}

		};
	}

	/**
	 * Perform an async checkout shopping cart. Create a listener to setup dialogs
	 * after a success / failure and handle errors.
	 */
	protected void asyncCheckoutShoppingCartCard(boolean isCompSale) {
		// An override of zero means the total is computed from the cart.
		asyncCheckoutShoppingCartCard(isCompSale, 0);
	}

	/**
	 * Perform an async checkout shopping cart. Create a listener to setup dialogs
	 * after a success / failure and handle errors.
	 */
	protected void asyncCheckoutShoppingCartCard(boolean isCompSale, double overrideCalculatedValue) {

		// Show progress dialog
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		// Follow-up run after the success dialog when the response lists no booked classes; it
		// stays null for a plain service purchase.
		Runnable postCheckout = null;

		// Get required parameters
		Application application = (Application) getActivity().getApplication();

		// The studio setting and the user's email-confirmation preference, which defaults to on,
		// are passed through to the request.
		GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
		boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
		boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

		// A comp sale sends no amount; otherwise the full grand total is sent as a string, e.g.
		// 25.5 becomes "25.5", with no account credit deducted. A positive override is the total
		// the server asked for on a penny-difference retry and replaces the local calculation.
		if (isCompSale) {
			asyncCheckoutShoppingCartRequest = new  AsyncCheckoutShoppingCartRequest("CheckoutShoppingCart", application.getCredentialsManager(), selectedServices, sendLocationIDOnCheckout, sendEmailPreference);
		} else {
			double taxGrandTotal = getTaxTotal();
			double subtotal = getSubTotal();	
			double grandTotal = overrideCalculatedValue > 0 ? overrideCalculatedValue : subtotal + taxGrandTotal;

			asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest("CheckoutShoppingCart", application.getCredentialsManager(), selectedServices, String.valueOf(grandTotal), sendLocationIDOnCheckout, sendEmailPreference);
		} 
		// Class IDs are copied into a final array now because the runnable runs later, after the
		// checkout succeeds, when the classes are booked with a separate request.
		if (classesToBook != null) {
			final Integer[] classIDs = new Integer[classesToBook.size()];
			for (int i=0; i < classesToBook.size(); i++) {
				ClassData classData = classesToBook.get(i);
				classIDs[i] = Integer.valueOf(classData.getId());
			}
			postCheckout = new Runnable() {

				@Override
				public void run() {
					asyncAddClientsToClasses(credentialsManager, classIDs, isForWaitlist);
				}
			};
		} else if (appointmentToBook != null) {
			// An appointment or enrollment follow-up clears the navigation stack and opens that
			// booking's detail screen.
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
					parent.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(enrollmentClassScheduleToBook));				}
			};
		}

		// Execute request
		asyncCheckoutShoppingCartRequest.execute(createCheckoutShoppingCartListener(application.getCredentialsManager().getClientId(), isCompSale, postCheckout));

	}

	/**
	 * The listener closes over the client ID, the comp flag and the follow-up, so a
	 * penny-difference retry can reuse them.
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<CheckoutShoppingCartResponse> createCheckoutShoppingCartListener(
			final String clientId, final boolean isCompSale, final Runnable postCheckout) {

		return new AsyncServerRequestTask.ServerRequestTaskListener<CheckoutShoppingCartResponse>() {

			@Override
			public void onServerRequestTaskComplete(final CheckoutShoppingCartResponse response, String taskTag) {

				if (LogConstants.DEBUG) {
					Log.d(TAG, "CheckoutShoppingCart response=" + response);
				}

				// Clear request
				asyncCheckoutShoppingCartRequest = null;

				// Log event to Flurry
				Map<String, String> parameters = ((Application) getActivity().getApplication()).getFlurryParameters();

				// Every checkout outcome, including failures, is logged to analytics before it is
				// handled.
				parameters.put("clientID", clientId);
				parameters.put("API response Status", response.getStatus());
				parameters.put("UseAccountBalance", String.valueOf(!isCompSale));
				parameters.put("isComp-a-Sale", String.valueOf(isCompSale));
				
				FlurryAgent.logEvent("CheckoutShoppingCartWithClient", parameters);

				// Success
				if (response.isSuccess()) {

					// Hide dialog
					dialogHelper.hideModalProgressDialog();

					// Show dialog message on success and continue after dismissing
					dialogHelper.showAlertDialog(R.string.check_out, R.string.checkout_success, new DialogInterface.OnDismissListener() {

						// Runs only after the success dialog closes: booked classes returned by
						// the server take priority, then the pending follow-up, otherwise the
						// stack returns to its root.
						@Override
						public void onDismiss(DialogInterface dialog) {
							List<ClassData> bookedClasses = response.getClasses();
							if (bookedClasses != null && bookedClasses.size() > 0) {
								processBookedClasses(bookedClasses, clientId, response.getStatus(), isForWaitlist);
							} else if (postCheckout != null){
								postCheckout.run();
							} else {
								((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
							}

						}
					});	
					
				} else if (response.getHumanizedMessageResource() != R.string.empty_message) {
					// Hide dialog
					dialogHelper.hideModalProgressDialog();
					
					// A known error with a readable message is shown as is and ends the checkout.
					dialogHelper.showAlertDialog(
						R.string.dialog_error_title, 
						response.getHumanizedMessageResource(), 
             	null);

				} else if (response.getPennyDiff() > 0) {
					// A positive penny difference resubmits the same cart with that amount as the
					// total; the progress dialog is shown again and the retry's listener handles
					// its outcome the same way.
					double valueNeeded = response.getPennyDiff();
					asyncCheckoutShoppingCartCard(isCompSale, valueNeeded);
				} else {

					// Hide dialog
					dialogHelper.hideModalProgressDialog();

					// Failure
					dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
							response.getMessage(), null);
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// On a connection failure the request is cleared, the dialog hidden and a generic
				// connection error shown, with no retry.
				if (LogConstants.DEBUG) {
					Log.d(TAG, "CheckoutShoppingCart error=" + exception);
				}

				// Clear request
				asyncCheckoutShoppingCartRequest = null;

				// Hide progress dialog
				dialogHelper.hideModalProgressDialog();

				// Show error message to user
				dialogHelper.showConnectionErrorDialog();
			}

		};
	}

	/**
	 * Logs the booked class IDs, then shows a waitlist or registration dialog named after the
	 * first booked class, using an empty name when that class has no description.
	 */
	private void processBookedClasses(final List<ClassData> bookedClasses,
			String clientId, String responseStatus, boolean isForWaitlist) {
		Map<String, String> parameters = ((Application) getActivity().getApplication()).getFlurryParameters();

		final Integer[] classIDs = new Integer[bookedClasses.size()];
		for (int i=0; i < bookedClasses.size(); i++) {
			ClassData classData = bookedClasses.get(i);
			classIDs[i] = Integer.valueOf(classData.getId());
		}

		parameters.put("clientID", clientId);
		// IDs are joined as a comma list, e.g. 12,15.
		parameters.put("classIDs", TextUtils.join(",", classIDs));
		parameters.put("isWaitList", String.valueOf(isForWaitlist));
		parameters.put("API response Status", responseStatus);
		

		// Log event to Flurry
		FlurryAgent.logEvent("CheckoutShoppingCartWithClasses", parameters);    

		String className = "";		

		if (bookedClasses != null && bookedClasses.size() > 0) {
			ClassData cClass = bookedClasses.get(0);
			ClassDescription cDescription = cClass.getClassDescription();

			if (cDescription != null) {
				className = cDescription.getName();
			}
		}

		// Waitlist signup
		if (isForWaitlist) {
			// Waitlist sign-ups get an info dialog and then go straight to the schedule.
			String title = getString(R.string.dialog_success_title);
			String message = getString(R.string.dialog_client_added_to_wait_list_message, className);
			dialogHelper.showInfoDialog(title, message, new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {  
					// Once the dialog is dismissed, take the user to the schedule
					((MainNavigationActivity) getActivity()).switchToScheduleFragment();
				}
			});


		} else {
			// Confirmed bookings get a second prompt offering to add the classes to the device
			// calendar; declining goes straight to the schedule.
			final String dialogMessage = getString(R.string.dialog_now_you_registered_message, className);
			dialogHelper.showAlertDialog(getString(R.string.dialog_ready_title), dialogMessage, new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {  
					// Display dialog asking if you want to add this to your calendar
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.class_signup_add_event_calendar_title)
					.setIcon(android.R.drawable.ic_popup_reminder)
					.setMessage(R.string.class_signup_add_event_calendar_text)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						// Add classes to calendar on yes
						public void onClick(DialogInterface dialog, int which) {
							CalendarHelper.addClassesToCalendar(getActivity(), bookedClasses, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MainNavigationActivity) getActivity()).switchToScheduleFragment();

								}
							});


						}})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							// Go to the schedule on no
							public void onClick(DialogInterface dialog, int which) {
								((MainNavigationActivity) getActivity()).switchToScheduleFragment();

							}
						}).show();


				}
			});

		}
	}


	/**
	 * Books the client into the given classes, or onto their waitlist, following the
	 * email-confirmation preference, which defaults to on.
	 */
	protected void asyncAddClientsToClasses(CredentialsManager credentialsManager, Integer[] classIds, boolean isForWaitlist) {

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
		boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

		asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest("AddClientsToClass", credentialsManager, credentialsManager.getClientId(), classIds, isForWaitlist, sendEmailPreference);
		dialogHelper.showModalProgressDialog();
		asyncAddClientsToClassesRequest.execute(createAddClientsToClassListener(credentialsManager.getClientId(), classIds, isForWaitlist));

	}

	/**
	 * On success the confirmed classes go through processBookedClasses; on failure the server's
	 * merged error messages are shown inside the sign-up error text.
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(
			final String clientId, final Integer[] classIds, final boolean isWaitList) {

		return new AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(final AddClientsToClassesResponse response, String taskTag) {

				if (LogConstants.DEBUG) {
					Log.d(TAG, "AddClientsToClasses response=" + response);
				}

				// Hide dialog
				dialogHelper.hideModalProgressDialog();

				// Check for success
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

				// Show error message to user
				dialogHelper.showConnectionErrorDialog();
			}

		};
	}


	/**
	 * Offers the promo to every service, or removes promos when given null, then redraws; returns
	 * whether any service accepted it. applyPromo is evaluated before the flag, so later services
	 * are still updated after one has matched.
	 */
	private boolean applyPromoToServices(MBOPromo promo) {
		boolean promoApplied = false;
		if (selectedServices != null) {
			for (Service service : selectedServices) {
				if (service.applyPromo(promo) || promoApplied) {
					promoApplied = true;
				}
			}
			updateUI();
		}
		// Stays false when the cart is null.
		return promoApplied;
	}

	/**
	 * Cancels any earlier lookup, then asks the server for the promos matching the code for the
	 * current client.
	 */
	private void getPromosWithPromoCode(String promoCode) {
		String clientID = credentialsManager.getClientId();

		if (asyncGetPromoForClientWithPromoCodeRequest != null) {
			asyncGetPromoForClientWithPromoCodeRequest.cancel();
		}

		asyncGetPromoForClientWithPromoCodeRequest = new AsyncGetPromoForClientWithPromoCodeRequest(TAG, credentialsManager, promoCode, clientID);
		dialogHelper.showModalProgressDialog();
		asyncGetPromoForClientWithPromoCodeRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetPromoForClientWithPromoCodeResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetPromoForClientWithPromoCodeResponse response, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				asyncGetPromoForClientWithPromoCodeRequest = null;
				// Pass promos applied to services, if any
				if (response.isSuccess() && response.getMBOPromos().size() > 0) {
					// Promos are tried in order and the short-circuit stops at the first one any
					// service accepts; e.g. with promos A and B where A matches, B is never
					// offered.
					boolean promoApplied = false;
					for (MBOPromo promo : response.getMBOPromos()) {

						if (promoApplied || applyPromoToServices(promo)) {
							promoApplied = true;
						}
					}

					// Promos were found but no service accepted any of them.
					if (!promoApplied) {
                        dialogHelper.showAlertDialog(R.string.dialog_error_title, R.string.shoppingcart_promo_code_no_matched);
					}


				} else {
                    // An unsuccessful or empty response also removes any promo already on the
                    // services.
                    dialogHelper.showAlertDialog(R.string.dialog_error_title, R.string.shoppingcart_promo_code_not_found);
					applyPromoToServices(null);
				}


			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// A failed lookup also removes promos, so no earlier promo stays applied.
				dialogHelper.hideModalProgressDialog();
				asyncGetPromoForClientWithPromoCodeRequest = null;
                dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
				applyPromoToServices(null);
			}

		});

	}

}
