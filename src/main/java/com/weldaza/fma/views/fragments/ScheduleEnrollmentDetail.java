/*
 * Shows one workshop enrollment taken from a list in the fragment arguments, and lets the user
 * book it or add it to their calendar. onCreate picks the list and index from the arguments, and
 * onResume fetches the credentials manager and fills the header, description and button through
 * updateEnrollmentData. Booking starts an asynchronous AddClientsToEnrollment request, and its
 * listener closes the progress dialog and then offers a calendar entry, switches to the
 * get-classes fragment, or shows an error. onCreateView installs a share button as a custom action
 * bar view, which onResume shows and onPause hides, and onPause also cancels any pending request.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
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
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToEnrollmentsRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The detail screen for one entry of enrollments, chosen by classIndex, with a one-time automatic
 * booking when a single enrollment is passed in.
 */
public class ScheduleEnrollmentDetail extends Fragment {
    
    /**
     * Argument key for a serialized ArrayList of ClassSchedule, used with ARGS_CLASS_INDEX to pick
     * the entry to show.
     */
    public static final String ARGS_CLASSES = "ScheduleEnrollmentDetail.ARGS_CLASSES";
    public static final String ARGS_CLASS_INDEX = "ScheduleEnrollmentDetail.ARGS_CLASS_INDEX";
    /**
     * Argument key for a single ClassSchedule; passing it makes the fragment try to book that
     * entry on its first resume.
     */
    public static final String ARG_ENROLLMENT = "ScheduleEnrollmentDetail.ARG_ENROLLMENT";
    /**
     * Request code handed to the login activity when an anonymous user tries to book.
     */
    public static final int LOGIN_REQUEST_CODE = 1;

    protected static final String TAG = ScheduleEnrollmentDetail.class.getSimpleName();

    /**
     * Position in enrollments of the entry on screen; every read goes through
     * enrollments.get(classIndex), so it must stay inside the list.
     */
    private int classIndex;
    /**
     * Set only in onCreate from the arguments, so one of the two argument keys must be present
     * before the view is resumed.
     */
    private ArrayList<ClassSchedule> enrollments;

    private ClassHeaderWithStaffHelper classHeader;
    private TextView classDescription;
    private Button classButton;
    private CredentialsManager credentialsManager;
    /**
     * Kept so that onPause can cancel a booking request that is still running.
     */
    private AsyncAddClientsToEnrollmentsRequest asyncAddClientsToEnrollmentRequest;
    protected DialogHelper dialogHelper;

    /**
     * Set only when the single-enrollment argument arrives, and cleared by the first onResume that
     * acts on it.
     */
    private boolean autoSignup = false;

    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions are opened and closed in step with the fragment's start and stop.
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

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGS_CLASSES)) {
                // getInt falls back to 0 when no index was passed, so a list alone shows its first
                // entry.
                @SuppressWarnings("unchecked")
                ArrayList<ClassSchedule> serializable = (ArrayList<ClassSchedule>) args.getSerializable(ARGS_CLASSES);
                enrollments = serializable;
                classIndex = args.getInt(ARGS_CLASS_INDEX);
            }
            // Checked after the list key, so a single enrollment replaces any list passed
            // alongside it.
            if (args.containsKey(ARG_ENROLLMENT)) {
                enrollments = new ArrayList<ClassSchedule>();
                ClassSchedule classSchedule = (ClassSchedule) args.get(ARG_ENROLLMENT);
                // Replaced in the shared arguments bundle by a one-item list, so that a recreated
                // fragment shows it again without a second auto sign-up.
                args.remove(ARG_ENROLLMENT);
                enrollments.add(classSchedule);
                args.putSerializable(ARGS_CLASSES, enrollments);
                classIndex = 0;
                autoSignup = true;
            }
        }
        // Shared by the booking flow and onPause for the modal progress dialog and the error
        // alerts.
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LogConstants.DEBUG) {
            Log.d(TAG, "onCreateView called...");
        }
        View v = inflater.inflate(R.layout.fragment_schedule_enrollment_detail, container, false);
        classHeader = new ClassHeaderWithStaffHelper(this, v);
        View classDetailBackground = v.findViewById(R.id.class_detail_background);
        // Tints the background drawable with a multiply color filter.
        classDetailBackground.getBackground().setColorFilter(0x8CFFFFFF, PorterDuff.Mode.MULTIPLY);

        classDescription = (TextView) v.findViewById(R.id.class_detail);
        classButton = (Button) v.findViewById(R.id.class_button);

        // The share button lives in its own layout, placed at the right of the support action bar
        // and centred vertically.
        View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_detail_custom_navigation,
                container, false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(customNav, params);

        ImageView shareButton = (ImageView) customNav.findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Building the intent also copies the text to the clipboard, shows a toast and
                // logs an analytics event on each tap.
                getActivity().startActivity(createShareIntent());

            }
        });
        
        // Gives the book or calendar button the colour of a successful action.
        FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched before the auto sign-up below, because onBookButtonClick reads it to check for
        // an anonymous user.
        credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Runs on each resume, so the header, description and button reflect the current gym
        // settings and availability.
        updateEnrollmentData();

        if (autoSignup) {
            // Once only; a later resume, such as coming back from the login screen, leaves
            // booking to the button.
            autoSignup = false;
            onBookButtonClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // The screen is leaving, so any running request is cancelled and its progress dialog is
        // hidden here.
        if (asyncAddClientsToEnrollmentRequest != null) {
            asyncAddClientsToEnrollmentRequest.cancel();
        }
        dialogHelper.hideModalProgressDialog();
        // Hides the share button again, since the action bar is shared with other screens.
        actionBar.setDisplayShowCustomEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ServiceCast")
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // The shared text describes the entry currently on screen.
        ClassSchedule data = enrollments.get(classIndex);

        String className = Html.fromHtml(data.getClassDescription().getName()).toString();
        // A missing start or end time counts as 0 ms in the duration below.
        long milliseconds_start = 0, milliseconds_end = 0;
        if (data.getStartTime() != null) {
            milliseconds_start = data.getStartTime().getTime();
        }
        if (data.getEndTime() != null) {
            milliseconds_end = data.getEndTime().getTime();
        }
        // Whole minutes by integer division: a start of 10:00 and an end of 11:30 differ by
        // 5,400,000 ms, and 5,400,000 / 60,000 = 90.
        long diffMinutes = (milliseconds_end - milliseconds_start) / (60 * 1000);
        String classDuration = getString(R.string.class_duration_min, diffMinutes);
        // Weekday, month and day come from the start date, while the year and the clock time come
        // from the start time.
        String startDate = DateFormat.format("EEE MMM dd", data.getStartDate()).toString();
        String startTime = DateFormat.format("yyyy h:mm a", data.getStartTime()).toString();

        String shareString = String.format("%s - %s\n%s, %s", className, classDuration, startDate, startTime);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        // Before Honeycomb only the older text ClipboardManager exists; later versions use the
        // content ClipboardManager with a plain-text ClipData.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(shareString);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", shareString);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(getActivity(), R.string.share_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();

        // The common analytics parameters get the shared message added before the Share event is
        // logged.
        Map<String, String> parameters = ((Application) getActivity().getApplication()).getFlurryParameters();
        parameters.put("Message", shareString);
        FlurryAgent.logEvent("Share", parameters);

        return shareIntent;
    }

    protected void onEnrollmentSelectionChanged() {
        updateEnrollmentData();
    }

    private void updateEnrollmentData() {
        // Gym settings come from the CredentialsManager singleton and drive the header and the
        // button.
        GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();

        ClassSchedule data = enrollments.get(classIndex);

        classHeader.setupWithClassSchedule(data, settings);

        ClassDescription desc = data.getClassDescription();
        // A null availability flag counts as unavailable.
        boolean isAvailable = data.getIsAvailable() != null && data.getIsAvailable();
        SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();
        Application app = (Application) getActivity().getApplication();
        // The location line appears only when the app has more than one gym, and it uses the
        // selected gym's studio name when that is non-empty, otherwise this entry's location name.
        if (!app.hasOneGym()) {

            Gym selectedGym = app.getSelectedGym();
            classDescriptionText.append(getString(
                    R.string.class_location,
                    (selectedGym != null && selectedGym.getStudio() != null && !"".equals(selectedGym.getStudio())) ? selectedGym.getStudio() : data
                            .getLocation().getName())).append("\n");
        }
        // Together with the newline appended above, this leaves a blank line between the location
        // and the description.
        if (classDescriptionText.length() > 0) {
            classDescriptionText.append("\n");
        }
        if (desc != null) {
            classDescriptionText.append(Html.fromHtml(desc.getDescription()));
            // Lets the user tap links in the HTML description.
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }
        classDescription.setText(classDescriptionText);

        updateClassButton(data);

        // Availability disables the header, the description and the button together, after
        // updateClassButton has already set the button's state.
        enableUIElements(isAvailable);
    }

    private void enableUIElements(boolean enabled) {
        classHeader.setElementsEnabled(enabled);
        classDescription.setEnabled(enabled);
        classButton.setEnabled(enabled);
    }

    private void updateClassButton(final ClassSchedule data) {
        GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();

        // A null workshop sign-up setting counts as not allowed, and the button then offers a
        // calendar entry instead of a booking.
        final boolean allowMobileSignup = settings.isAllowWorkshopsSignUp() != null
                && settings.isAllowWorkshopsSignUp();
        boolean isAvailable = data.getIsAvailable() != null && data.getIsAvailable();

        classButton.setEnabled(isAvailable);

        if (allowMobileSignup) {
            classButton.setText(R.string.enrollment_book_workshop);

            // The click listener is replaced on each update, so the calendar branch always acts on
            // the entry passed in.
            classButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBookButtonClick();
                }
            });
        } else {
            classButton.setText(R.string.class_add_to_calendar);

            classButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddEnrollmentToCalendarClick(data);
                }
            });
        }
    }

    /**
     * The listener given to the calendar helper pops this fragment off the navigation stack when
     * it is called.
     */
    protected void onAddEnrollmentToCalendarClick(ClassSchedule cData) {
        CalendarHelper.addEnrollmentToUserCalendar(getActivity(), cData, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainNavigationActivity) getActivity()).popFragmentStack();
            }
        });
    }

    protected void onBookButtonClick() {
        // Anonymous users go to login first; after they return, booking needs another tap on the
        // button.
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startLoginActivityForResult(getActivity(), LOGIN_REQUEST_CODE);
        } else {
            ClassSchedule data = enrollments.get(classIndex);

            // The send date is now when the entry's start date is at or before the current moment,
            // and null when it is still ahead: a start date of tomorrow makes
            // calendarToday.before(calendarData) true, so null is sent.
            Calendar calendarToday = Calendar.getInstance();
            Calendar calendarData = Calendar.getInstance();
            calendarData.setTime(data.getStartDate());

            Date sendDate = calendarToday.getTime();
            if (calendarToday.before(calendarData)) {
                sendDate = null;
            }

            signUpToSingleClass(data, sendDate);
        }
    }

    protected void signUpToSingleClass(ClassSchedule classSchedule, Date dateForward) {
        Application application = (Application) getActivity().getApplication();
        asyncAddClientsToClasses(application.getCredentialsManager(), classSchedule, dateForward);
        // The progress dialog is closed by the request listener or by onPause.
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    protected void asyncAddClientsToClasses(CredentialsManager credentialsManager, ClassSchedule classSchedule,
            Date dateForward) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        // Email confirmation is on unless the user has turned the preference off.
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);

        // Stored in the field so that onPause can cancel it, and sent with the client id, the
        // entry id, the send date and the email choice.
        asyncAddClientsToEnrollmentRequest = new AsyncAddClientsToEnrollmentsRequest("AddClientsToEnrollment",
                credentialsManager, credentialsManager.getClientId(), classSchedule.getId(), dateForward,
                sendEmailPreference);
        asyncAddClientsToEnrollmentRequest.execute(createAddClientsesToClassListener(
                credentialsManager.getClientId(), classSchedule));
    }

    /**
     * Builds the callback for the booking request, keeping the client id and the entry for the
     * analytics event and for the failure path.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToEnrollmentsResponse> createAddClientsesToClassListener(
            final String clientId, final ClassSchedule classSchedule) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToEnrollmentsResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddClientsToEnrollmentsResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToEnrollments response=" + response);
                }

                // Called on success and failure alike, so the modal progress dialog never stays
                // open after a reply.
                dialogHelper.hideModalProgressDialog();

                Map<String, String> parameters = ((Application)getActivity().getApplication()).getFlurryParameters();
                parameters.put("clientID", clientId);
                parameters.put("classScheduleID", "" + classSchedule.getId());
                // The API status is logged for every reply, whether it succeeded or not.
                parameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddClientsToEnrollments", parameters);

                if (response.isSuccess()) {
                    List<ClassSchedule> classes = response.getEnrollments();
                    // The first returned enrollment supplies the class name in the message and the
                    // data for the calendar entry.
                    final ClassSchedule classData = classes.get(0);
                    String message = getString(R.string.enrollment_booked_success, classData.getClassDescription()
                            .getName());
                    
                    new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.class_signup_add_event_calendar_title)
                    .setIcon(android.R.drawable.ic_popup_reminder)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAddEnrollmentToCalendarClick(classData);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainNavigationActivity) getActivity()).popFragmentStack();
                        }
                    }).show();
                } else {
                    int messageResource = response.getHumanizedMessageResource();
                    // When the client has no way to pay, the entry is passed under the key below
                    // to the get-classes fragment.
                    if (messageResource == R.string.class_error_no_payment_options) {
                        Bundle args = new Bundle();
                        args.putSerializable("BuyServicesFragment.ARG_ENROLLMENT", classSchedule);
                        ((MainNavigationActivity) getActivity()).switchToGetClassesFragment(args);
                    } else if (messageResource != R.string.empty_message) {
                        dialogHelper.showAlertDialog(R.string.dialog_error_title, messageResource);
                    } else {
                        dialogHelper.showAlertDialog(
                                getString(R.string.dialog_error_title),
                                getString(R.string.class_signup_error_message, response.getMergedErrorMessages()));
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses error=" + exception);
                }

                dialogHelper.hideModalProgressDialog();
                // Any exception from the request is reported as a connection error.
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }
}
