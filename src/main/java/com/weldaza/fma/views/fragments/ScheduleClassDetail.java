/*
 * Shows one class from a list of classes passed in the fragment arguments and lets the user act on
 * it with a single action button. The button can book, waitlist, cancel, remove a waitlist entry,
 * or add the class to the calendar. The shared state is the `classes` list with `classIndex`.
 * Every handler reads `classes.get(classIndex)`, and each server listener updates that entry in
 * place before calling `updateClassData` to redraw. Each in-flight server request is kept in its
 * own field, so `onPause` can cancel all of them. `credentialsManager` is only assigned in
 * `onResume`, so the click handlers and request methods depend on the fragment having been
 * resumed.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetClassVisitsResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassVisitsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncRemoveClientFromClassRequest;
import com.weldaza.fma.server.api.xml.AsyncRemoveWaitlistRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment used to show class details for a specific class.
 */
public class ScheduleClassDetail extends Fragment {

    /**
     * Request code passed to the login activity when an anonymous user taps sign-up or
     * book-multiple.
     */
    public static final int LOGIN_REQUEST_CODE = 1;
    /**
     * Argument key for the serialized `ArrayList<ClassData>`; `onCreate` casts it back to that
     * type.
     */
    public static final String ARGS_CLASSES = "ScheduleClassDetail.ARGS_CLASSES";
    /**
     * Argument key for the position in the class list of the class to display.
     */
    public static final String ARGS_CLASS_INDEX = "ScheduleClassDetail.ARGS_CLASS_INDEX";

	/**
	 * Log tag, used only when `LogConstants.DEBUG` is set.
	 */
	protected static final String TAG = ScheduleClassDetail.class.getSimpleName();
    /**
     * Keys under which `onSaveInstanceState` stores the class list and the current index.
     */
    public static final String SAVED_INSTANCE_CLASSES = "ScheduleClassDetail.SAVED_INSTANCE_CLASSES";
    public static final String SAVED_INSTANCE_CLASS_INDEX = "ScheduleClassDetail.SAVED_INSTANCE_CLASS_INDEX";

    /**
     * Header helper bound to the inflated view; `enableUIElements` enables and disables it
     * together with the buttons.
     */
    private ClassHeaderWithStaffHelper classHeader;
    private TextView classDescription;
    /**
     * The single action button. `updateClassButton` replaces its text, colour, visibility and
     * click listener on every redraw to match the class state.
     */
    private Button classButton;
    /**
     * Becomes visible only for an `Available` class when the gym allows recurring reservations;
     * otherwise `updateClassButton` sets it to `GONE`.
     */
    private Button bookMultipleButton;
    /**
     * Shared list of classes. The request listeners mutate the entry at `classIndex` in place (and
     * may replace it), so the list and index must stay in step.
     */
    private ArrayList<ClassData> classes;
    /**
     * Index into `classes` of the class being shown; defaults to 0 when no argument was supplied.
     */
    private int classIndex;
    protected DialogHelper dialogHelper;
    /**
     * Each request field below is non-null only while its request is running. The listeners set it
     * back to null when they finish, and `onPause` cancels whatever is still pending.
     */
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
    private AsyncRemoveWaitlistRequest asyncRemoveWaitlistRequest;
    private AsyncGetClassVisitsRequest asyncGetClassVisitsRequest;
	private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
    private AsyncRemoveClientFromClassRequest asyncRemoveClientFromClassRequest;

    /**
     * Assigned in `onResume`, so it is null until the fragment has first resumed.
     */
    private CredentialsManager credentialsManager;

	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session is opened on start and closed in `onStop`, so it spans the time
		// the fragment is visible.
		FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, `classes` stays null and `classIndex` stays 0.
        Bundle extrasBundle = getArguments();
        if (extrasBundle != null) {
            // `getSerializable` returns a plain `Serializable`, so the cast to the generic list
            // type is unchecked.
            @SuppressWarnings("unchecked")
            ArrayList<ClassData> serializedClasses = (ArrayList<ClassData>)extrasBundle.getSerializable(ARGS_CLASSES);
            this.classes = serializedClasses;
            this.classIndex = extrasBundle.getInt(ARGS_CLASS_INDEX);
        }
		// Created here from the activity, and used by every request method and listener to show
		// and hide the modal progress dialog.
		dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LogConstants.DEBUG) Log.d(TAG, "onCreateView called...");

        // `attachToRoot` is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);

        classButton = (Button) view.findViewById(R.id.class_button);

        bookMultipleButton = (Button) view.findViewById(R.id.book_multiple);
        // Only the listener is set here; `updateClassButton` decides whether this button is
        // visible.
        bookMultipleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onMultipleBookButtonClick();
			}
		});

        classDescription = (TextView) view.findViewById(R.id.class_detail);
        classHeader = new ClassHeaderWithStaffHelper(this, view);

        // Initial colours only; `updateClassButton` re-applies the action button's colour for each
        // class state.
        FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, getResources().getColor(R.color.neutralAction));

        View classDetailBackground = view.findViewById(R.id.classDetailBackground);
        // The backdrop behind the description uses the `classDetailTextBackground` colour at 80%
        // opacity (alpha factor 0.80).
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(getResources().getColor(R.color.classDetailTextBackground), 0.80f)));

        // Custom action-bar view holding the share icon, placed at the right and centred
        // vertically. `onResume` turns custom display on and `onPause` turns it off, so the icon
        // appears only while this fragment is resumed.
        View custom = inflater.inflate(R.layout.schedule_detail_custom_navigation, container, false);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        layout.width = ActionBar.LayoutParams.WRAP_CONTENT;
        layout.height = ActionBar.LayoutParams.MATCH_PARENT;

        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(custom, layout);

        ImageView shareButton = (ImageView) custom.findViewById(R.id.schedule_share);
        shareButton.setColorFilter(getResources().getColor(R.color.navigationBarItems));
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share intent is built at click time, so it describes whichever class
                // `classIndex` points to at that moment; building it also copies the text to the
                // clipboard.
                getActivity().startActivity(createShareIntent());
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The credentials manager is fetched again on every resume, before any redraw or click
        // handler can use it.
        final Application application = (Application) getActivity().getApplication();
        credentialsManager = application.getCredentialsManager();

        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Redraws the description, header and button from the current class each time the fragment
        // resumes.
        updateClassData();
	}

	@Override
	public void onPause() {
        super.onPause();

        // The action bar is looked up first so that custom display can be switched off after the
        // requests are cancelled.
        ActionBar actionBar =((ActionBarActivity)getActivity()).getSupportActionBar();

        // Cancels each pending request and clears its field, so no listener runs against a paused
        // fragment and later code sees no request in flight.
        if (asyncRemoveClientFromClassRequest != null)
		{
			asyncRemoveClientFromClassRequest.cancel();
			asyncRemoveClientFromClassRequest = null;
		}

        if (asyncAddClientsToClassesRequest != null)
		{
			asyncAddClientsToClassesRequest.cancel();
			asyncAddClientsToClassesRequest = null;
		}

        if (asyncGetClassVisitsRequest != null)
		{
			asyncGetClassVisitsRequest.cancel();
			asyncGetClassVisitsRequest = null;
		}

        if (asyncRemoveWaitlistRequest != null) {
            asyncRemoveWaitlistRequest.cancel();
            asyncRemoveWaitlistRequest = null;
        }

		if (asyncGetWaitlistEntriesRequest != null) {
			asyncGetWaitlistEntriesRequest.cancel();
			asyncGetWaitlistEntriesRequest = null;
		}

		// A cancelled request never reaches its listener, so any progress dialog it opened is
		// hidden here instead.
		dialogHelper.hideModalProgressDialog();

        // Removes the share icon from the action bar while another screen is shown.
        actionBar.setDisplayShowCustomEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saves the list together with any in-place changes the request listeners made to it.
		outState.putSerializable(SAVED_INSTANCE_CLASSES, classes);
		outState.putInt(SAVED_INSTANCE_CLASS_INDEX, classIndex);
	}

	@SuppressLint("ServiceCast")
	@SuppressWarnings("deprecation")
	private Intent createShareIntent() {

		// Plain-text `ACTION_SEND`; the same text is also put on the clipboard below.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String shareString = null;
		ClassData classData = classes.get(classIndex);
		// The class name may contain HTML; `Html.fromHtml(...).toString()` reduces it to plain
		// text for the message.
		String className = Html.fromHtml(classData.getClassDescription().getName()).toString();
		// Two message formats: the custom one fills the share template with the gym contact's
		// title and website; the default fills it with the class duration and start time.
		if(ApplicationConstants.CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE) {
			Contact contactInfo = credentialsManager.getGymInfo().getContact();
			shareString = getString(R.string.share_text, className, contactInfo.getTitle(), contactInfo.getWebsite());
		} else {
			// Duration in whole minutes is (end − start) in milliseconds, divided by 1000 and then
			// by 60. For example, a 90-minute class spans 5,400,000 ms, giving 90; because of
			// integer division, 90 minutes 40 seconds still gives 90.
			String classDuration = getString(R.string.class_duration_min, ((classData.getEndDateTime().getTime() - classData.getStartDateTime().getTime())/1000/60));
			// Formats the start as abbreviated weekday, abbreviated month, two-digit day,
			// four-digit year, then 12-hour time with an AM/PM marker.
			String classStart = DateFormat.format("EEE MMM dd, yyyy h:mm a", classData.getStartDateTime()).toString();
			shareString = getString(R.string.share_text, className, classDuration, classStart);
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		//adds the text into the clipboard automatically
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(shareString);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("", shareString);
			clipboard.setPrimaryClip(clip);
		}
		// Tells the user the share text has also been copied.
		Toast.makeText(getActivity(), R.string.share_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();

		// Flurry Capture.
		Application application = (Application) this.getActivity().getApplication();
		// The share text is added under "Message" to the application's analytics parameter map
		// before the "Share" event is logged.
		Map<String, String> flurryParameters = application.getFlurryParameters();
		flurryParameters.put("Message", shareString);
		FlurryAgent.logEvent("Share", flurryParameters);

		return shareIntent;
	}

	/**
	 * Redraws the whole view from `classes.get(classIndex)` after the selected class changes.
	 */
	protected void onClassSelectionChanged()
	{
		updateClassData();
	}

	private void updateClassData() {

		// Both settings objects are read from the credentials singleton on every redraw, so
		// changes to settings show up the next time the view is drawn.
		GymSettings gymSettings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
		LocationMBOSettings MBOSettings = CredentialsManager.getInstance(getActivity()).getMBOSettings();

		final ClassData classData = classes.get(classIndex);
        final ClassDescription classDesc = classData.getClassDescription();

        // Effective state: any state except `NotAvailable` becomes `NotBookable` when mobile
        // sign-up is not allowed, and a null setting counts as not allowed. For example, a
        // `Reserved` class at a gym with a null setting shows as `NotBookable`.
        // `updateClassButton` and `asyncUpdateClassWithVisits` repeat this rule.
        ClassData.ClassRowState classRowState = classData.getClassState();
        boolean isAllowMobileSignup = (gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup());
        if (classRowState != ClassData.ClassRowState.NotAvailable && !isAllowMobileSignup) {
            classRowState = ClassData.ClassRowState.NotBookable;
        }
        // `Boolean.TRUE.equals` treats a null canceled flag as not canceled.
        boolean isClassCanceled = Boolean.TRUE.equals(classData.getIsCanceled());

		// Substitute highlighting is off when no location settings are available.
		boolean isSubsInRed = (MBOSettings != null) ? MBOSettings.getSubsInRed() : false;

        // The controls are disabled for a canceled class or a `NotAvailable` one; the sign-up
        // adjustment above never turns a class into `NotAvailable`.
        boolean enableUIElements = !(isClassCanceled || classRowState == ClassData.ClassRowState.NotAvailable);

		SpannableStringBuilder classDetails = new SpannableStringBuilder();

        // The text is assembled in order: a cancellation notice, a location line (only when there
        // is more than one gym), a blank separator, then the HTML description.
        if (isClassCanceled) {
            classDetails.append(getString(R.string.class_has_been_canceled)).append("\n");
        }

        Application application = (Application) this.getActivity().getApplication();
        boolean hasOneGym = application.hasOneGym();
        if (!hasOneGym) {
			String locationName = classData.getLocation().getName();
            String locationMsg = getString(R.string.class_location, locationName);
            classDetails.append(locationMsg).append("\n");
        }

        // The blank separator line is added only when a notice or location line came before it.
        if (classDetails.length() > 0) {
            classDetails.append("\n");
        }
        // `LinkMovementMethod` makes links in the description tappable; it is set only when a
        // description exists.
        if (classDesc != null) {
            classDetails.append(Html.fromHtml(classDesc.getDescription()));
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }
		classDescription.setText(classDetails);

		classHeader.setupWithClassData(classData, gymSettings, isSubsInRed);

		// `updateClassButton` recomputes the effective state itself rather than taking it from
		// this method.
		updateClassButton(classData);

		// This runs after `updateClassButton`, so it overrides the `setEnabled(true)` calls made
		// there. For example, a canceled class whose state is `Available` still ends up with a
		// disabled button.
		enableUIElements(enableUIElements);
	}

	/**
	 * Applies one enabled flag to the header, the description and both buttons.
	 */
	private void enableUIElements(boolean isEnable) {
        classHeader.setElementsEnabled(isEnable);
		classDescription.setEnabled(isEnable);

		classButton.setEnabled(isEnable);
		bookMultipleButton.setEnabled(isEnable);
	}

	/**
	 * Starts from a visible action button and a hidden book-multiple button; each case below then
	 * sets its own text, colour and listener.
	 */
	private void updateClassButton(final ClassData classData) {
        classButton.setVisibility(View.VISIBLE);
		bookMultipleButton.setVisibility(View.GONE);

		ClassData.ClassRowState classRowState = classData.getClassState();
		GymSettings gymSettings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
		boolean isAllowMobileSignup = (gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup());
		// Same effective-state rule as `updateClassData`: anything but `NotAvailable` becomes
		// `NotBookable` when mobile sign-up is off or unset.
		if (classRowState != ClassData.ClassRowState.NotAvailable && !isAllowMobileSignup) {
			classRowState = ClassData.ClassRowState.NotBookable;
		}
		switch (classRowState) {

		case Available:
			classButton.setText(R.string.class_signup_button);
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));

            // Multiple-date booking is offered only for an `Available` class at a gym with
            // recurring reservations enabled.
            if (gymSettings.isRecurringReservations()) {
				bookMultipleButton.setVisibility(View.VISIBLE);
			}

			classButton.setEnabled(true);
			classButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onSignUpButtonClick();
				}
			});
			break;

		// `INVISIBLE` rather than `GONE`, so the button's space in the layout is kept while no
		// action is offered.
		case FullyAllocated:
            classButton.setVisibility(View.INVISIBLE);
			break;

		// A full class with a waitlist gets a waitlist button, which books through the same
		// request path as sign-up with the waitlist flag set.
		case FullyAllocatedWithWaitlist:

			classButton.setText(R.string.class_waitlist_button);
			classButton.setEnabled(true);
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
			classButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addToWaitList(classData);
				}
			});
			break;
		// A reserved class gets a cancel button in the cancel colour; its listener captures the
		// class id.
		case Reserved:

			classButton.setText(R.string.class_cancel_button);
			classButton.setEnabled(true);
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.cancelAction));
			classButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelClass(classData.getId());
				}
			});
			break;

		// A waitlisted class gets a cancel-waitlist button. The listener passes the visit id, but
		// `cancelWaitlist` removes the entry by the current class's waitlist entry ID.
		case Waitlisted:

			classButton.setText(R.string.class_cancel_waitlist_button);
			classButton.setEnabled(true);
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.cancelAction));
			classButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelWaitlist(classData.getVisitId());
				}
			});
			break;

		// A class that cannot be booked through the app can still be added to the device calendar.
		case NotBookable:

			//if the class is not bookable then it can be added to the calendar.
			classButton.setText(R.string.class_add_to_calendar);
            classButton.setVisibility(View.VISIBLE);
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
			classButton.setEnabled(true);

			classButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAddClassToCalendarClick(classData);
				}
			});
			break;
		// Any other state, including `NotAvailable`, shows a disabled sign-up label.
		default:
			FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
			classButton.setText(R.string.class_signup_button);
			classButton.setEnabled(false);
			break;
		}

	}

	/**
	 * The single class is wrapped in a list for the calendar helper; when the helper's dialog
	 * button is clicked, the fragment is popped off the navigation stack.
	 */
	protected void onAddClassToCalendarClick(ClassData currentClass) {
		List<ClassData> selectedClasses = new ArrayList<ClassData>();
		selectedClasses.add(currentClass);

		CalendarHelper.addClassesToCalendar(getActivity(), selectedClasses, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainNavigationActivity)getActivity()).popFragmentStack();
			}
		});
	}

	/**
	 * Books the user into the current class, or starts the login if the user is anonymous.
	 */
    protected void onSignUpButtonClick() {
		// An anonymous user is sent to login with `LOGIN_REQUEST_CODE`, and no booking is
		// attempted.
		boolean isAnonymousUser = credentialsManager.isAnonymousUser();
		if (isAnonymousUser) {
            NavigationActivityHelper.startLoginActivityForResult(getActivity(), LOGIN_REQUEST_CODE);
		} else {
			final ClassData classData = classes.get(classIndex);
			// Books only the current class, as a one-element id array with the waitlist flag
			// false.
			asyncAddClientsToClasses(new Integer[] {classData.getId()}, false);
		}
	}

    /**
     * Shows the fragment to select multiple dates to book the class on.
     */
	protected void onMultipleBookButtonClick() {
		// Same anonymous-user check as sign-up, before the multiple-date screen can be opened.
		boolean isAnonymousUser = credentialsManager.isAnonymousUser();
		if (isAnonymousUser) {
            NavigationActivityHelper.startLoginActivityForResult(getActivity(), LOGIN_REQUEST_CODE);
		} else {
			// Pushes the multiple-date sign-up fragment for the current class onto the navigation
			// stack.
			ClassData classData = classes.get(classIndex);
			((MainNavigationActivity)getActivity()).addFragmentToStack(NavigationActivityHelper.getScheduleClassSignupFragment(getActivity(), classData));
		}
	}

    /**
     * Opens the buy services tab to purchase unpaid classes. To get here the fragment pass to here the
     * classes that could not be booked due to the user needing to purchase services.
     * @param unpaidClasses Classes that need to have services purchased
     * @param isWaitlist Whether the booking is a waitlist booking.
     */
	private void goToBuyServices(ArrayList<ClassData> unpaidClasses, boolean isWaitlist) {

		// The class list and waitlist flag are added only when at least one class is passed; an
		// empty list switches tabs with an empty bundle.
		Bundle arguments = new Bundle();
		if (unpaidClasses.size() >= 1) {
			arguments.putBoolean(BuyServicesFragment.ARG_IS_FOR_WAITLIST, isWaitlist);
			arguments.putSerializable(BuyServicesFragment.ARG_CLASS_LIST, unpaidClasses);
		}
		((MainNavigationActivity)getActivity()).switchToGetClassesFragment(arguments);
	}

    /**
     * Prompts user to confirm they want to remove the waitlist entry of the current class.
     * @param visitId The visitId of the class
     */
	protected void cancelWaitlist(final Long visitId) {

		// The current class supplies the name shown in the confirmation message.
		final ClassData currentClass = classes.get(classIndex);

		new AlertDialog.Builder(getActivity())
										.setTitle(R.string.class_cancel_dialog_title)
										.setMessage(getString(R.string.class_remove_waitlist_warning_msg, currentClass.getClassDescription().getName()))
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

                                                // Removal uses the ID of the current class's
                                                // waitlist entry, which `asyncGetWaitlistEntries`
                                                // attached to the class.
                                                asyncRemoveWaitlistRequest(currentClass.getWaitlistEntry().getID()
                                                );
                                            }
										})
										.setNegativeButton(android.R.string.no, null)
										.show();
	}

	/**
     * Kicks off a call to remove the waitlist entry from the user's list of wailist entries.
	 * @param waitlistID The waitlist entry to remove
	 */
    protected void asyncRemoveWaitlistRequest(final Long waitlistID) {

		// The class id and client id are captured here only so the listener can log them to
		// analytics.
		final ClassData currentClass = classes.get(classIndex);
		final Integer classId = currentClass.getId();
		final String clientID = credentialsManager.getClientId();

		// The request identifies the entry by its waitlist ID converted to a string.
		asyncRemoveWaitlistRequest = new AsyncRemoveWaitlistRequest("RemoveWaitlistRequest",
																 		credentialsManager,
                                                                        String.valueOf(waitlistID));

		asyncRemoveWaitlistRequest.execute(createRemoveWaitlistRequestListener(clientID, classId, waitlistID));

		// The progress dialog stays up until the listener's complete or error callback hides it.
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
	}

	/**
	 * Creates the listener for processing the results of removing a waitlist entry from the user's
	 * waitlist.
	 * @param clientID
	 * @param classID
	 * @param waitlistID
	 * @return The listener
	 */
	private ServerRequestTaskListener<BaseMindBodyResponse> createRemoveWaitlistRequestListener(final String clientID, final Integer classID, final Long waitlistID) {
		// Clears the request field and hides progress first; on success it updates the local
		// class, redraws, and then re-checks visits with the server.
		return new ServerRequestTaskListener<BaseMindBodyResponse>() {

			@Override
			public void onServerRequestTaskComplete(BaseMindBodyResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "RemoveClientFromClass response=" + response);

				// Cleared first so `onPause` no longer tries to cancel a request that has
				// finished.
				asyncRemoveWaitlistRequest = null;

				dialogHelper.hideModalProgressDialog();

                final ClassData currentClass = classes.get(classIndex);

                Application application = (Application) getActivity().getApplication();
                Map<String, String> flurryParameters = application.getFlurryParameters();
                flurryParameters.put("clientID", credentialsManager.getClientId());
                flurryParameters.put("classID", String.valueOf(classID));
                flurryParameters.put("waitlistEntryID", String.valueOf(waitlistID));
                // The response status is logged whether or not the removal succeeded.
                flurryParameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("RemoveWaitlist", flurryParameters);

				// On success the current class loses its waitlist entry and visit id, and is
				// redrawn before the success dialog appears; a response that is not a success only
				// hides the progress dialog.
				if (response.isSuccess()) {
                    final ClassData clazz = classes.get(classIndex);
                    clazz.setWaitlistEntry(null);
                    clazz.setVisitId(null);

					updateClassData();

					//show removal success message.
					String successMessage = getString(R.string.dialog_has_been_removed_waitlist_message, currentClass.getClassDescription().getName());

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_success_title)
                            .setMessage(successMessage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK starts a visits fetch for the class, so its
                                    // reservation state comes from the server.
                                    ScheduleClassDetail.this.asyncUpdateClassWithVisits(clazz);
                                }
                            })
                            .show();
				}
            }

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// A transport failure clears the request, hides progress and shows a connection
				// error dialog.
				if (LogConstants.DEBUG) Log.d(TAG, "UpdateClientVisits error=" + exception);

				asyncRemoveWaitlistRequest = null;

				dialogHelper.hideModalProgressDialog();

				dialogHelper.showConnectionErrorDialog();
			}
		};
	}

    /**
     * Begins the process to fetch waitlist entries for the user.
     */
	private void asyncGetWaitlistEntries() {

		// Any previous fetch is cancelled, so only one waitlist fetch is pending at a time.
		if (asyncGetWaitlistEntriesRequest != null)
		{
			asyncGetWaitlistEntriesRequest.cancel();
		}

		String clientId = credentialsManager.getClientId();
		// Nothing is fetched and no progress dialog is shown when there is no client id.
		if (clientId != null)
		{
			asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest("GetWaitlistEntries", credentialsManager);
			asyncGetWaitlistEntriesRequest.execute(createAysncWaitlistListener());
			dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
		}
	}

	/**
	 * Creates listener for asynchronously fetching waitlist entries.
	 * @return The listener
	 */
	private ServerRequestTaskListener<GetWaitlistEntriesResponse> createAysncWaitlistListener() {
		// Matches the returned waitlist entries to local classes by class id, then redraws and
		// hides progress.
		return new ServerRequestTaskListener<GetWaitlistEntriesResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetWaitlistEntriesResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetWaitlistEntries response=" + response);

				List<WaitlistEntry> waitlistEntries = response.getWaitlistEntries();

				// For each entry, only the first class with the same id gets the entry and a visit
				// id equal to the entry's ID; the `break` stops the search there, so later
				// duplicates in `classes` are not updated.
				for (WaitlistEntry waitlistEntry : waitlistEntries) {
					Integer classID = waitlistEntry.getClassID();
					for (ClassData classData : classes) {
						// `classID` comes from the entry and is compared with `equals`, so it must
						// not be null for any entry.
						if (classID.equals(classData.getId())) {
							classData.setVisitId(waitlistEntry.getID());
                            classData.setWaitlistEntry(waitlistEntry);
							break;
						}
					}
				}
				// The redraw uses the updated data, so a newly waitlisted class now shows the
				// cancel-waitlist button.
				updateClassData();
				dialogHelper.hideModalProgressDialog();
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// A fetch failure clears the request, hides progress and shows a connection error
				// dialog.
				if (LogConstants.DEBUG) Log.d(TAG, "GetWaitlistEntries error=" + exception);

				asyncGetWaitlistEntriesRequest = null;

				dialogHelper.hideModalProgressDialog();

				dialogHelper.showConnectionErrorDialog();
			}
		};
	}

    /**
     * Prompts user to confirm they want to cancel the class.
     *
     * @param classId The class to cancel.
     */
	protected void cancelClass(final Integer classId) {

		// The current class supplies the name shown in the confirmation message; the request
		// itself uses the `classId` parameter.
		final ClassData currentClass = classes.get(classIndex);

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.class_cancel_dialog_title)
		.setMessage(getString(R.string.class_cancel_warning_msg, currentClass.getClassDescription().getName()))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The first attempt is never a late cancel; the listener offers a late-cancel
                // retry only if the server reports one.
                asyncRemoveClientFromClassRequest(classId, false);
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
	}

	/**
     * Executes the request to cancel a class the user has already booked.
	 * @param classId The class to cancel
     * @param isLateCancel Whether this is a late cancel (cancel after the cutoff)
	 */
    protected void asyncRemoveClientFromClassRequest(final Integer classId, final boolean isLateCancel) {

		// The client id is read once and passed to both the request and its listener.
		final String clientID = credentialsManager.getClientId();

        // The email-confirmation preference defaults to true when it has never been set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = prefs.getBoolean(prefEmailConfirmation, true);
		
		asyncRemoveClientFromClassRequest = new AsyncRemoveClientFromClassRequest("RemoveClientFromClassRequest",
		                                                                 credentialsManager,
		                                                                 clientID,
		                                                                 classId,
		                                                                 isLateCancel,
                                                                         sendEmailPreference);

		// The listener receives the same client id, class id and late flag so it can log them and
		// retry with the late flag.
		asyncRemoveClientFromClassRequest.execute(createRemoveClientFromClassRequestListener(clientID, classId, isLateCancel));
		
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
	}
	
	/**
	 * Builds the handler for a cancellation response. Depending on the result it updates local
	 * state, offers a late-cancel retry, explains that cancelling is not allowed, or shows the
	 * server's message.
	 */
	private ServerRequestTaskListener<GetClassesResponse> createRemoveClientFromClassRequestListener(
		final String clientID, final Integer classId, final boolean isLateCancel) {
		return new ServerRequestTaskListener<GetClassesResponse>() {
	
			@Override
			public void onServerRequestTaskComplete(GetClassesResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "RemoveClientFromClass response=" + response);
	
				asyncRemoveClientFromClassRequest = null;
	
				dialogHelper.hideModalProgressDialog();

				Application application = (Application) getActivity().getApplication();
				Map<String, String> flurryParameters = application.getFlurryParameters();
				flurryParameters.put("clientID", clientID);
				flurryParameters.put("classID", String.valueOf(classId));
				flurryParameters.put("lateCancel", String.valueOf(isLateCancel));
				flurryParameters.put("API response Status", response.getStatus());
				FlurryAgent.logEvent("RemoveClientsFromClasses", flurryParameters);

				if (response.isSuccess()) {

					// The first returned class supplies only the waitlist, availability and active
					// flags. The local object is kept, so its other fields, such as the
					// description, stay as they were.
					ClassData returnedClass = response.getClasses().get(0);
					final ClassData clazz = classes.get(classIndex);
					clazz.setIsReservation(false);
					clazz.setVisitId(null);
					clazz.setIsWaitlistAvailable(returnedClass.getIsWaitlistAvailable());
					clazz.setIsAvailable(returnedClass.getIsAvailable());
                    clazz.setActive(returnedClass.getActive());

					// The redraw happens before the calendar removal. The success dialog appears
					// only from the calendar helper's callback, and dismissing it re-checks visits
					// with the server.
					updateClassData();

                    List<ClassData> classList = new ArrayList<ClassData>();
                    classList.add(clazz);
                    CalendarHelper.removeClassesFromoCalendar(getActivity(), classList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String title = getString(R.string.dialog_success_title);
                            String message = getString(R.string.dialog_class_has_been_canceled_message, clazz.getClassDescription().getName());
                            dialogHelper.showInfoDialog(title, message, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    asyncUpdateClassWithVisits(clazz);
                                }
                            });
                        }
                    });
				} else if (response.getHumanizedMessageResource() == R.string.class_late_cancel_warning_msg) {
                    // Reached when the server reports the cancellation as late. Confirming
                    // re-sends the request with `isLateCancel` true, which creates a new request
                    // and a new listener.
                    final ClassData currentClass = classes.get(classIndex);
                    String message = getString(R.string.class_late_cancel_warning_msg, currentClass.getClassDescription().getName());

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.class_cancel_dialog_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    asyncRemoveClientFromClassRequest(currentClass.getId(), true);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

                }else if (response.getHumanizedMessageResource() == R.string.class_cancel_not_allowed) {
                    // The call-us line is added only for a non-null, non-empty gym phone number;
                    // the "not allowed" text is always appended after it.
                    String phoneNumber = credentialsManager.getGymInfo().getContact().getPhone();

                    String message = "";
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        message = getString(R.string.class_cancel_not_allowed_call_us, phoneNumber) + "\n";
                    }
                    message += getString(R.string.class_cancel_not_allowed);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.class_cancel_dialog_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();


                } else {
					// Any other failure shows the server's own message.
					new AlertDialog.Builder(getActivity())
										.setTitle(R.string.class_cancel_dialog_title)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setMessage(response.getMessage())
										.setPositiveButton(android.R.string.ok, null)
										.show();
				}
			}
	
			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// A transport failure clears the request, hides progress and shows a connection
				// error dialog.
				if (LogConstants.DEBUG) Log.d(TAG, "UpdateClientVisits error=" + exception);

				asyncRemoveClientFromClassRequest = null;
	
				dialogHelper.hideModalProgressDialog();
	
				dialogHelper.showConnectionErrorDialog();
			}
		};
	}



	/**
	 * Adds the client to the waitlist, after they have indicated the click the 'Waitlist' button.
	 * @param currentClass - class to add the client to the waitlist of
	 */
	protected void addToWaitList(final ClassData currentClass) {
		// Waitlisting goes through the booking path with `isWaitList` true, so the listener
		// refreshes waitlist entries instead of offering the calendar.
		asyncAddClientsToClasses(new Integer[]{ currentClass.getId() }, true);
	}



	/**
	 * Executes request to be processed asynchronously to place client in given classes.
	 *
     * On success of a regular booking, the success dialog is followed by the prompt to add
     * the class to the user's calendar.
	 *
	 * @param classIds
	 * @param isWaitList
	 */
    protected void asyncAddClientsToClasses(final Integer[] classIds, final boolean isWaitList) {

        // Same email-confirmation preference as cancellation, defaulting to true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = prefs.getBoolean(prefEmailConfirmation, true);
		// Progress is shown before the request starts; the listener hides it.
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);

        // The client id is read separately for the request and for the listener.
        asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest("AddClientToClass", credentialsManager, credentialsManager.getClientId(), classIds, isWaitList, sendEmailPreference);
		asyncAddClientsToClassesRequest.execute(createAddClientsToClassListener(credentialsManager.getClientId(), classIds, isWaitList));
	}
	
	/**
	 * Server response handler for result from call to book client into class(es).
	 * @return The listener
	 */
	private ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(final String clientId, final Integer[] classIds, final boolean isWaitList) {
		// Builds the handler for a booking response. On success it shows a dialog for the first
		// booked class; on failure it either opens Buy Services or shows an error.
		return new ServerRequestTaskListener<AddClientsToClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(AddClientsToClassesResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "AddClientsToClasses response=" + response);

				asyncAddClientsToClassesRequest = null;

				dialogHelper.hideModalProgressDialog();

                Application application = (Application) getActivity().getApplication();
                Map<String, String> flurryParameters = application.getFlurryParameters();
                flurryParameters.put("clientID", clientId);
                // Joins the ids for analytics; for example, ids 101 and 102 become "101,102".
                flurryParameters.put("classIDs", TextUtils.join(",", classIds));
                flurryParameters.put("isWaitList", String.valueOf(isWaitList));
                flurryParameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddClientsToClasses", flurryParameters);

                // Success requires both a success flag and at least one returned class; anything
                // else goes to the error branch.
                final List<ClassData> bookedClasses = response.getClasses();

                // Handle success.
                if (response.isSuccess() && bookedClasses != null && bookedClasses.size() > 0) {

					String title = getString(R.string.dialog_success_title);
					String message = null;
					DialogInterface.OnDismissListener dismissListener = null;

					// Only the first booked class is named in the success message.
					ClassData clazz = bookedClasses.get(0);

					// After a waitlist booking the waitlist entries are fetched again, so the
					// local class gets its entry and visit id; no calendar prompt is offered.
					if (isWaitList) {
						// update the waitlist entries
                        asyncGetWaitlistEntries();

						message = getString(R.string.dialog_client_added_to_wait_list_message, clazz.getClassDescription().getName());
					} else {
						// After a regular booking, dismissing the success dialog opens a second
						// dialog offering to add every booked class to the calendar.
						message = getString(R.string.dialog_now_you_registered_message, clazz.getClassDescription().getName());

						//show option to add to calendar in a separate dialog after this one is dismissed
						dismissListener = new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								new AlertDialog.Builder(getActivity())
												.setTitle(R.string.class_signup_add_event_calendar_title)
												.setIcon(android.R.drawable.ic_popup_reminder)
												.setMessage(R.string.class_signup_add_event_calendar_text)
												.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														// Adds all returned classes, not only the first; the
														// helper's callback does nothing further.
														CalendarHelper.addClassesToCalendar(getActivity(), bookedClasses, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
													}
												})
												.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														//do nothing
													}
												})
												.show();
							}
						};

                        // update the class' visits
                        asyncUpdateClassWithVisits(classes.get(classIndex));
					}

					// For a waitlist booking the dismiss listener is null, so closing the dialog
					// does nothing more.
					dialogHelper.showInfoDialog(title, message, dismissListener);

				} else {
					
					// Failures are routed by the humanized message resource the response provides.
					int messageResource = response.getHumanizedMessageResource();

                    GymSettings gymSettings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
                    boolean allowsServicePurchases = gymSettings.getEnableBuyServicesTab();

                    // In this case we get a response with getClassesWithNeedsPaymentError so we send the user
                    // to the Buy Services tab so they can add the needed services.
                    if (messageResource == R.string.class_error_no_payment_options
								&& allowsServicePurchases && !ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {

						// The payment-needed classes are copied into an `ArrayList`, which is the
						// type `goToBuyServices` stores as a serializable argument.
						ArrayList<ClassData> unpaidClasses = new ArrayList<ClassData>(response.getClassesWithNeedsPaymentError());

						goToBuyServices(unpaidClasses, isWaitList);

					} else {

						// A specific message resource is shown directly; `empty_message` instead
						// falls back to the server's merged error messages inside a generic
						// sign-up error.
						if (messageResource != R.string.empty_message) {

							dialogHelper.showAlertDialog(R.string.dialog_error_title, messageResource);

						} else {

                            dialogHelper.showAlertDialog(
									getString(R.string.dialog_error_title),
									getString(R.string.class_signup_error_message, response.getMergedErrorMessages())
							);

						}
					}
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// A transport failure clears the request, hides progress and shows a connection
				// error dialog.
				if (LogConstants.DEBUG) Log.d(TAG, "AddClientsToClasses error=" + exception);

				asyncAddClientsToClassesRequest = null;

				dialogHelper.hideModalProgressDialog();

				dialogHelper.showConnectionErrorDialog();
			}
		};
	}

    /**
     * Calls asyncGetClassVisits unless the class is not bookable.
     * @param classData The class for which to update the visit info.
     */
    protected void asyncUpdateClassWithVisits(ClassData classData) {
        
        // Same effective-state rule as the redraw methods. A class that is `NotBookable` through
        // the app is not re-checked, and no progress dialog is shown for it.
        ClassData.ClassRowState classRowState = classData.getClassState();
        GymSettings gymSettings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
        boolean isAllowMobileSignup = (gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup());
        if (classRowState != ClassData.ClassRowState.NotAvailable && !isAllowMobileSignup) {
            classRowState = ClassData.ClassRowState.NotBookable;
        }

        if (classRowState != ClassData.ClassRowState.NotBookable) {
            // The progress dialog opened here is hidden by the visits listener on completion or
            // error.
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_checking_sign_up_message);
            asyncGetClassVisits(classData);
        }
    }

    /**
     * Executes request to fetch the class visits to determine whether user is actually signed up.
     * @param classData
     */
    protected void asyncGetClassVisits(ClassData classData) {

        // A pending visits fetch is cancelled first, so only the latest class's result arrives.
        if (asyncGetClassVisitsRequest != null) {
            asyncGetClassVisitsRequest.cancel();
        }
        asyncGetClassVisitsRequest = new AsyncGetClassVisitsRequest("GetClassVisits", credentialsManager, classData.getId());

        // The client id is captured at request time; the listener uses it to pick this user's
        // visit from the response.
        asyncGetClassVisitsRequest.execute(createAysncGetClassVisitsListener(credentialsManager.getClientId(), classData));
    }

    /**
     * Handles data returned from get class visits request.
     */
    private ServerRequestTaskListener<GetClassVisitsResponse> createAysncGetClassVisitsListener(final String clientId, final ClassData classData) {
        // Marks the class reserved or not based on whether this client has a visit, puts it back
        // into the list if it is still the shown class, and redraws.
        return new ServerRequestTaskListener<GetClassVisitsResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetClassVisitsResponse getClassVisitsResponse, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "GetClassVisitsResponse response=" + getClassVisitsResponse);

                asyncGetClassVisitsRequest = null;

                // If the client has a visit, the class is reserved with that visit id. Otherwise
                // it is unreserved, its visit id is set to 0, and its booked total drops by one;
                // for example, 12 becomes 11.
                Visit visit = getClassVisitsResponse.getVisit(clientId);
                if (visit != null) {
                    classData.setIsReservation(true);
                    classData.setVisitId(visit.getId());
                } else {
                    classData.setIsReservation(false);
                    classData.setVisitId(0l);
                    classData.setTotalBooked(classData.getTotalBooked() - 1);
                }

                // The returned object replaces the list entry only when it still has the same id
                // as the class at `classIndex`; the full redraw happens only in that case.
                final ClassData currentClass = classes.get(classIndex);
                if (classData.getId().equals(currentClass.getId())) {
                    classes.remove(classIndex);
                    classes.add(classIndex, classData);
                    updateClassData();
                }
                // The button is redrawn from `classData` and the progress dialog is hidden whether
                // or not the ids matched.
                updateClassButton(classData);
                dialogHelper.hideModalProgressDialog();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // A fetch failure clears the request, hides progress and shows a connection error
                // dialog.
                if (LogConstants.DEBUG) Log.d(TAG, "GetClassVisits error=" + exception);

                asyncGetClassVisitsRequest = null;

                dialogHelper.hideModalProgressDialog();

                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

}
