/*
 * Shows the detail screen for one appointment-type schedule item, where the user picks a start
 * time and a note and then books it, or cancels it when a visit is passed in. onCreate reads the
 * item, visit or appointment from the arguments, onCreateView builds a four-row list, and onResume
 * fills that list through updateAppointmentData. onResume then fetches the bookable start times,
 * or books at once when an appointment argument was given. Booking runs two requests in a row, a
 * resources request and then an add-or-update request that uses the first resource, while
 * cancelling sends the add-or-update request with the visit's appointment ID. The fields times,
 * selectedStartTime, notes and reservationList are shared by the dialogs, the request callbacks
 * and updateAppointmentData, and onPause cancels every request still held in a field.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateAppointmentsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetActiveSessionTimesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetResourcesRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.EditTextFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.SimpleWheelDialogFragment;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

/**
 * Row taps come back through onItemClick, where the tapped position chooses which dialog opens.
 */
public class ScheduleAppointmentDetailFragment extends Fragment implements AdapterView.OnItemClickListener {

    // Request ID when requesting a login.
    public static final int LOGIN_REQUEST_CODE = 3;

    /**
     * Argument keys read in onCreate; the schedule item and visit keys may each be absent, and an
     * appointment under ARGS_APPOINTMENT starts a booking on the first resume.
     */
    public static final String ARGS_SCHEDULE_ITEM = "ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM";
    public static final String ARGS_VISIT_ITEM = "ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM";
    public static final String ARGS_APPOINTMENT = "ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT";

    protected static final String TAG = ScheduleAppointmentDetailFragment.class.getSimpleName();

    /**
     * These IDs are also list positions: row 1 (start time) and row 3 (notes) open dialogs, while
     * rows 0 and 2 open none.
     */
    private static final int START_TIME_DIALOG_ID = 1;
    private static final int ADD_NOTE_DIALOG_ID = 3;

    /**
     * Supplies the session type, staff, start and end times; in auto sign-up it is built from the
     * appointment and replaces any item in the arguments.
     */
    private ScheduleItem scheduleItem;
    /**
     * A non-null visit puts the screen in cancel mode, which relabels the button and skips the
     * session-time request.
     */
    private Visit visitItem;


    protected DialogHelper dialogHelper;

    private Button appointmentButton;

    private ClassHeaderWithStaffHelper classHeader;

    private CredentialsManager credentialsManager;

    /**
     * Short time-of-day format used for every row and wheel entry, so the date itself is never
     * shown.
     */
    private final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Candidate start times; while it is empty, updateAppointmentData shows the scheduled start.
     * It is replaced by the server's times, the visit's start or the appointment's start.
     */
    private List<Time> times = new ArrayList<Time>();

    /**
     * Rows are written by fixed index (1 start, 2 end, 3 notes) in updateAppointmentData, so the
     * string array must give at least four rows.
     */
    private List<ReservationCellInfo> reservationList;
    private ReservationArrayAdapter listAdapter;

    /**
     * Stays null until the wheel, the first fetched time or the booking step sets it; it is sent
     * as the appointment start and logged, so it must be set before booking.
     */
    private Date selectedStartTime;
    /**
     * Starts empty but can become null from an appointment's notes, which is why each read checks
     * for null.
     */
    private String notes = "";

    /**
     * Both dialogs are built once and reused; the wheel's labels come from times as they stand
     * when it first opens.
     */
    private SimpleWheelDialogFragment startTimeItemsDialog;
    private EditTextFragmentDialog editTextDialog;

    /**
     * Each handle is non-null while its request may still be running, and onPause cancels any that
     * are set.
     */
    private AsyncAddOrUpdateAppointmentsRequest asyncAddOrUpdateAppointmentsRequest;
    private AsyncGetActiveSessionTimesRequest asyncGetActiveSessionTimesRequest;
    private AsyncGetResourcesRequest asyncGetResourcesRequest;


    /**
     * True only when an appointment argument arrived; onResume clears it before booking, so the
     * automatic booking runs once.
     */
    private boolean autoSignUp = false;

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session follows the fragment's visible lifetime and is ended in onStop.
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
            scheduleItem = (ScheduleItem) args.getSerializable(ARGS_SCHEDULE_ITEM);
            visitItem = (Visit) args.getSerializable(ARGS_VISIT_ITEM);

            Appointment appointmentToSignUp = (Appointment) args.getSerializable(ARGS_APPOINTMENT);
            autoSignUp = appointmentToSignUp != null;

            if (autoSignUp) {
                // Rebuilds scheduleItem and times from the appointment, so the screen and the
                // booking both use its session type, staff, start and notes.
                setupFragmentWithAppointment(appointmentToSignUp);
                // The appointment is replaced by its schedule item in the arguments so that
                // recreating the fragment from them shows it again without a second auto sign-up.
                getArguments().remove(ARGS_APPOINTMENT);
                getArguments().putSerializable(ARGS_SCHEDULE_ITEM, scheduleItem);
            }
        }

        // Needs the activity; every request path uses it to show and hide the modal progress
        // dialog and error dialogs.
        dialogHelper = new DialogHelper(getActivity());
    }


    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LogConstants.DEBUG) {
            Log.d(TAG, "onCreateView called...");
        }

        // Set here rather than in onCreate, but still before onResume reaches onSignUpButtonClick,
        // which depends on it.
        credentialsManager = ((Application) getActivity().getApplication()).getCredentialsManager();

        View v = inflater.inflate(R.layout.fragment_appointment_detail, container, false);

        classHeader = new ClassHeaderWithStaffHelper(this, v);

        appointmentButton = (Button) v.findViewById(R.id.appointment_button);

        View classDetailBackground = v.findViewById(R.id.classDetailBackground);

        // The background is the resource colour at 80% alpha, so content behind it shows through.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(getResources()
                .getColor(R.color.classDetailTextBackground), 0.8f)));

        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpButtonClick();
            }
        });

        // Initial green "book" colour; updateAppointmentData recolours the button once it knows
        // whether a visit is present.
        FMAButtonHelper.setButtonBackgroundColor(appointmentButton, getResources().getColor(R.color.successAction));

        // Should the button be shown?  It isn't shown when allowAppointmentsSignUp is set to false.
        GymSettings gymSettings = (credentialsManager.getGymInfo() != null) ? credentialsManager.getGymInfo().getSettings() : null;

        // The button is hidden only when the flag is explicitly false; missing gym info, missing
        // settings or a null flag all leave it visible.
        if (gymSettings == null || gymSettings.getAllowAppointmentsSignUp() == null || gymSettings.getAllowAppointmentsSignUp()) {
            appointmentButton.setVisibility(View.VISIBLE);
        } else {
            appointmentButton.setVisibility(View.GONE);
        }

        // Must run before onResume, because updateAppointmentData indexes into the list built
        // here.
        setupOptionsList(v);

        return v;
    }

    /**
     * End time is start plus the session's default length in minutes, for example 10:00 plus 45
     * gives 45 × 60 × 1000 = 2,700,000 ms later, 10:45. With no default length the end is null and
     * its row shows empty text.
     */
    private void setupFragmentWithAppointment(Appointment appointment) {
        scheduleItem = new ScheduleItem();
        scheduleItem.setSessionType(appointment.getSessionType());
        scheduleItem.setStaff(appointment.getStaff());
        scheduleItem.setStartDateTime(appointment.getStartDateTime());

        Date endTime = null;

        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            endTime = new Date(appointment.getStartDateTime().getTime() + (60 * 1000 * scheduleItem.getSessionType().getDefaultTimeLength().intValue()));
        }

        scheduleItem.setEndDateTime(endTime);

        notes = appointment.getNotes();

        // times holds only the appointment's start; because onResume skips the fetch during auto
        // sign-up, updateAppointmentData picks that start as selectedStartTime.
        times = new ArrayList<Time>();

        Time time = new Time();
        time.setDateTime(appointment.getStartDateTime());

        times.add(time);
    }

    /**
     * Builds one cell per title in the string array, choosing each cell's text by its position,
     * then attaches the adapter and this fragment as the tap listener.
     */
    private void setupOptionsList(View v) {
        ListView listView = (ListView) v.findViewById(android.R.id.list);

        reservationList = new ArrayList<ReservationCellInfo>();

        String[] reservationItems = getResources().getStringArray(R.array.appointment_detail_items);

        String title;
        Gym selectedGym = ((Application) getActivity().getApplication()).getSelectedGym();

        // Row 0 shows the gym's studio name, or the app name when there is no gym or the studio
        // name is null or empty.
        if (selectedGym == null || selectedGym.getStudio() == null || "".equals(selectedGym.getStudio())) {
            title = getString(R.string.app_name);
        } else {
            title = selectedGym.getStudio();
        }

        for (int i = 0; i < reservationItems.length; ++i) {
            ReservationCellInfo cellInfo = new ReservationCellInfo();

            cellInfo.setTitle(reservationItems[i]);

            String text = null;

            // Rows 1 and 3 get an arrow because their positions match the dialog IDs; any row past
            // index 3 reads "Error".
            switch (i) {
                case 0:
                    text = title;
                    break;
                case 1:
                    // Initial text is the scheduled start; updateAppointmentData replaces it once
                    // times or a selection exist.
                    text = formatter.format(scheduleItem.getStartDateTime());
                    cellInfo.setShowArrow(true);
                    break;
                case 2:
                    text = scheduleItem.getEndDateTime() != null ? formatter.format(scheduleItem.getEndDateTime()) : "";
                    break;
                case 3:
                    text = "";
                    cellInfo.setShowArrow(true);

                    if (notes != null && !"".equals(notes)) {
                        text = notes;
                    }
                    break;
                default:
                    text = "Error";
                    break;
            }

            cellInfo.setText(text);
            reservationList.add(cellInfo);
        }

        listAdapter = new ReservationArrayAdapter(getActivity(), reservationList);

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
     * long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For rows 0 and 2, or any other position without a dialog, df is null and the tap does
        // nothing.
        DialogFragment df = getDialogFragment(position);

        if (df != null) {
            DialogHelper.showFragmentDialog(getActivity(), df);
        }
    }

    /**
     * Maps a row position to its cached dialog, creating it on first use.
     */
    private DialogFragment getDialogFragment(int id) {
        DialogFragment df = null;

        switch (id) {
            case START_TIME_DIALOG_ID:
                // The wheel list is built only on first open, so later changes to times do not
                // change its labels.
                if (startTimeItemsDialog == null) {
                    List<String> list = new ArrayList<String>();

                    for (Time time : times) {
                        list.add(formatter.format(time.getDateTime()));
                    }

                    startTimeItemsDialog = SimpleWheelDialogFragment.newInstance(R.string.appointment_start_time_selector_title, list,
                            startTimeValueChangeListener);
                }

                df = startTimeItemsDialog;
                break;
            case ADD_NOTE_DIALOG_ID:
                if (editTextDialog == null) {
                    editTextDialog = EditTextFragmentDialog.newInstance(R.string.appointment_notes, notes, editTextDiologListener);
                }

                // Unlike the wheel, the cached note dialog is reloaded with the current notes on
                // every open.
                editTextDialog.setInputText(notes);
                df = editTextDialog;
                break;
        }

        return df;
    }

    /**
     * The wheel position indexes into the current times list; updateAppointmentData then
     * recomputes the end from the chosen start.
     */
    private SimpleWheelDialogFragment.OnSimpleValueWheelChangedListener startTimeValueChangeListener = new SimpleWheelDialogFragment.OnSimpleValueWheelChangedListener() {

        @Override
        public void onSingleValueChanged(WheelView wheel, String oldValue, int position) {
            selectedStartTime = times.get(position).getDateTime();

            updateAppointmentData();
        }
    };

    private EditTextFragmentDialog.EditTextFragmentDialogListener editTextDiologListener = new EditTextFragmentDialog.EditTextFragmentDialogListener() {
        @Override
        public void onFinishEditTextFragmentDialog(String inputText) {
            // Any input replaces the notes, including empty text, which the notes row shows as
            // blank.
            notes = inputText;
            updateAppointmentData();
        }
    };

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs before any request, so the rows show the scheduled or appointment values while
        // times are loading.
        updateAppointmentData();

        if (autoSignUp) {
            // Signs up once; a later resume, such as coming back from the login screen, leaves
            // booking to the button.
            autoSignUp = false;
            // updateAppointmentData just set selectedStartTime to the appointment's start, so the
            // booking uses that time.
            onSignUpButtonClick();
        } else {
            // With a visit this fills times from the visit instead of the server.
            asyncGetActiveSessionTimes();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // The custom action-bar view is switched off at the end of onPause.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        // Each request still pending is cancelled when the screen pauses.
        if (asyncAddOrUpdateAppointmentsRequest != null) {
            asyncAddOrUpdateAppointmentsRequest.cancel();
        }

        if (asyncGetActiveSessionTimesRequest != null) {
            asyncGetActiveSessionTimesRequest.cancel();
        }

        if (asyncGetResourcesRequest != null) {
            asyncGetResourcesRequest.cancel();
        }

        // Hides any progress dialog left showing by a request cancelled above.
        dialogHelper.hideModalProgressDialog();

        actionBar.setDisplayShowCustomEnabled(false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; recreation relies on the arguments, which onCreate already
        // rewrote in auto sign-up.
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses the start text in one of three cases: no times gives the scheduled start and end,
     * times with no selection picks the first time, and a selection uses it. Example: times [9:00,
     * 9:30], nothing chosen, 60-minute default gives start 9:00 and end 10:00.
     */
    private void updateAppointmentData() {
        GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();

        String startTimeString = null;
        Date endTime = scheduleItem.getEndDateTime();

        if (times.isEmpty()) {
            startTimeString = formatter.format(scheduleItem.getStartDateTime());
            // Do nothing since we did not get times back
        } else if (selectedStartTime == null) {
            // There were times returned and no time was selected
            selectedStartTime = times.get(0).getDateTime();
            startTimeString = formatter.format(times.get(0).getDateTime());

            // If we have a default time length then use that otherwise keep the scheduled end time.
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                // The Integer length is unboxed and taken as minutes, times 60,000 to give
                // milliseconds.
                endTime = new Date(times.get(0).getDateTime().getTime() + scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000);
            }
        } else {
            // There were times returned and a time was selected
            startTimeString = formatter.format(selectedStartTime);

            // If we have a default time length then use that otherwise keep the scheduled end time.
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                endTime = new Date(selectedStartTime.getTime() + scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000);
            }
        }

        // Header shows the session and staff, using the current gym settings.
        classHeader.setupWithScheduleItem(scheduleItem, settings);

        // Rows 1, 2 and 3 are updated in place, and notifyDataSetChanged below redraws them.
        ReservationCellInfo cellInfo = reservationList.get(1);
        cellInfo.setText(startTimeString);

        String endTimeString = endTime != null ? formatter.format(endTime) : "";

        cellInfo = reservationList.get(2);
        cellInfo.setText(endTimeString);

        String notesString = "";

        if (notes != null && !"".equals(notes)) {
            notesString = notes;
        }

        cellInfo = reservationList.get(3);
        cellInfo.setText(notesString);

        listAdapter.notifyDataSetChanged();

        // A visit turns the button into a red cancel action; otherwise it is the green booking
        // action.
        if (visitItem != null) {
            appointmentButton.setText(R.string.appointment_cancel);

            FMAButtonHelper.setButtonBackgroundColor(appointmentButton, getResources().getColor(R.color.cancelAction));
        } else {
            appointmentButton.setText(R.string.appointment_book_appointment);

            FMAButtonHelper.setButtonBackgroundColor(appointmentButton, getResources().getColor(R.color.successAction));
        }
    }

    /**
     * Called by the button and by the automatic booking in onResume. Anonymous users go to login
     * with LOGIN_REQUEST_CODE; others cancel when a visit exists or else start booking.
     */
    protected void onSignUpButtonClick() {
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startLoginActivityForResult(getActivity(), LOGIN_REQUEST_CODE);
        } else {
            if (visitItem != null) {
                cancelAppointment();
            } else {
                asyncGetResourcesRequest();
            }
        }
    }

    /**
     * First booking step: asks which resources are free for the chosen window, and its callback
     * sends the booking with the first resource found.
     */
    private void asyncGetResourcesRequest() {
        Integer sessionTypeID = scheduleItem.getSessionType().getId();
        Date selectedEndDateTime = scheduleItem.getEndDateTime();

        // With no session times back, the scheduled start that the screen shows is booked.
        if (selectedStartTime == null) {
            selectedStartTime = scheduleItem.getStartDateTime();
        }

        // If we have a default time length then use that otherwise keep the scheduled end time.
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            // For example, a 14:00 start with a 30-minute default gives a 14:30 end; with no
            // default, the scheduled end is kept.
            selectedEndDateTime = new Date(selectedStartTime.getTime() + 60 * 1000 * scheduleItem.getSessionType().getDefaultTimeLength().intValue());
        }

        asyncGetResourcesRequest = new AsyncGetResourcesRequest("GetResourcesRequest", credentialsManager, selectedStartTime,
                selectedEndDateTime, sessionTypeID);

        asyncGetResourcesRequest.execute(createGetResourcesRequestRequestListener());

        // Shown after execute, and hidden again in both callbacks.
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    private AsyncServerRequestTask.ServerRequestTaskListener<GetResourcesResponse> createGetResourcesRequestRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetResourcesResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetResourcesResponse response, String taskTag) {
                // Clears the handle so onPause does not cancel a finished request.
                asyncGetResourcesRequest = null;

                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetResourcesRequest response=" + response);
                }

                dialogHelper.hideModalProgressDialog();

                Integer resourceID = null;

                // An empty resource list leaves resourceID null, and the booking is still sent
                // without a resource.
                if (response.getResources().size() > 0) {
                    resourceID = response.getResources().get(0).getId();
                }

                // Calls the one-argument overload, which books; the two-argument overload cancels.
                asyncAddOrUpdateAppointmentsRequest(resourceID);
            }

            @Override
            public void onServerRequestTaskError(Exception error, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetResourcesRequest cancel error=" + error);
                }

                asyncGetResourcesRequest = null;

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Asks for confirmation first; "yes" sends a normal cancel (late-cancel false) for the visit's
     * appointment.
     */
    private void cancelAppointment() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.class_cancel_dialog_title)
                .setMessage(getString(R.string.appointment_cancel_confirmation_message, scheduleItem.getSessionType().getName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        asyncAddOrUpdateAppointmentsRequest(visitItem.getAppointmentID(), false);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Cancel path: any earlier add-or-update request still held is cancelled before the new one
     * replaces it.
     */
    protected void asyncAddOrUpdateAppointmentsRequest(Integer appointmentID, Boolean isLateCancel) {
        if (asyncAddOrUpdateAppointmentsRequest != null) {
            asyncAddOrUpdateAppointmentsRequest.cancel();
        }

        String clientID = credentialsManager.getClientId();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        // The email-confirmation preference is true when it has never been set.
        boolean sendEmailPreference = prefs.getBoolean(prefEmailConfirmation, true);

        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest("AddOrUpdateAppointments", credentialsManager,
                clientID,
                appointmentID, isLateCancel, sendEmailPreference);

        asyncAddOrUpdateAppointmentsRequest.execute(createAddOrUpdateAppointmentsRequestListener(clientID, appointmentID, isLateCancel));

        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    /**
     * Logs the outcome under its own analytics event; on success, dismissing the message pops this
     * screen off the stack.
     */
    protected AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateAppointmentsResponse> createAddOrUpdateAppointmentsRequestListener(
            final String clientID, final Integer appointmentID, final Boolean isLateCancel) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateAppointmentsResponse>() {

            @Override
            public void onServerRequestTaskComplete(AddOrUpdateAppointmentsResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateAppointments response=" + response);
                }

                dialogHelper.hideModalProgressDialog();

                Map<String, String> flurryMap = ((Application) getActivity().getApplication()).getFlurryParameters();
                flurryMap.put("clientID", clientID);
                flurryMap.put("appointmentID", String.valueOf(appointmentID));
                flurryMap.put("isLateCancel", String.valueOf(isLateCancel));
                flurryMap.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddOrUpdateAppointmentsCancel", flurryMap);

                if (response.isSuccess()) {

                    dialogHelper.showInfoDialog(R.string.dialog_success_title, R.string.dialog_appointment_has_been_canceled_message,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ((MainNavigationActivity) getActivity()).popFragmentStack();
                                }
                            });
                } else {
                    // Every unsuccessful response, whatever its status, leads to this late-cancel
                    // prompt.
                    String msg = getString(R.string.appointment_late_cancel_warning_msg, scheduleItem.getSessionType().getName());

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resends the cancel with late-cancel true; a further failure
                                    // shows this prompt again.
                                    asyncAddOrUpdateAppointmentsRequest(visitItem.getAppointmentID(), true);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }

            @Override
            public void onServerRequestTaskError(Exception error, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateAppointments cancel error=" + error);
                }

                asyncAddOrUpdateAppointmentsRequest = null;

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Booking path: sends client, staff, resource, session type, selectedStartTime and notes.
     * selectedStartTime is never null here because asyncGetResourcesRequest sets it.
     */
    protected void asyncAddOrUpdateAppointmentsRequest(Integer resourceID) {
        String clientID = credentialsManager.getClientId();
        Long staffID = scheduleItem.getStaff().getId();
        Integer sessionTypeID = scheduleItem.getSessionType().getId();
        Integer sessionTypeLength = scheduleItem.getSessionType().getDefaultTimeLength();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = prefs.getBoolean(prefEmailConfirmation, true);

        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest("AddOrUpdateAppointments", credentialsManager,
                clientID, staffID, resourceID, sessionTypeID, selectedStartTime, notes, sendEmailPreference);

        // The listener gets the values as they were at send time, so later wheel changes do not
        // alter what is logged.
        asyncAddOrUpdateAppointmentsRequest.execute(createAddOrUpdateAppointmentsRequestListener(clientID, staffID, sessionTypeID,
                selectedStartTime, sessionTypeLength));

        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    /**
     * Logs the booking outcome; each success path pops this screen when the user finishes, and
     * each failure is handled by its message resource.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateAppointmentsResponse> createAddOrUpdateAppointmentsRequestListener(
            final String clientID, final Long staffID, final Integer sessionTypeID, final Date startDateTime, final Integer sessionTypeLength) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddOrUpdateAppointmentsResponse>() {

            @Override
            public void onServerRequestTaskComplete(final AddOrUpdateAppointmentsResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateAppointments response=" + response);
                }

                dialogHelper.hideModalProgressDialog();

                Map<String, String> flurryMap = ((Application) getActivity().getApplication()).getFlurryParameters();
                flurryMap.put("clientID", clientID);
                flurryMap.put("staffID", String.valueOf(staffID));
                flurryMap.put("sessionTypeID", String.valueOf(sessionTypeID));
                // Non-null because the booking step always sets the start before sending.
                flurryMap.put("startDateTime", startDateTime.toString());
                flurryMap.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddOrUpdateAppointments", flurryMap);


                if (response.isSuccess()) {
                    String msg = getString(R.string.appointment_book_success, scheduleItem.getSessionType().getName());

                    // A build-time customization flag chooses between offering an add-to-calendar
                    // step and a plain success alert.
                    if (ApplicationConstants.CUSTOMIZATIONS_SHOW_ADD_TO_CALENDAR_PROMPT) {
                        String addToCalendarMsg = getString(R.string.appointment_book_sucess_add_to_calendar);

                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_popup_reminder)
                                .setMessage(msg + "\n" + addToCalendarMsg)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
                                        Appointment appointment = response.getAppointment();
                                        cData.setTitle(appointment.getSessionType().getName());
                                        // Location text is "address, address2" from the
                                        // appointment returned by the server.
                                        String location = String.format("%s, %s", appointment.getLocation().getAddress(), appointment.getLocation().getAddress2());
                                        cData.setLocation(location);
                                        cData.setStartTime(appointment.getStartDateTime());
                                        cData.setEndTime(appointment.getEndDateTime());
                                        List<CalendarHelper.CalendarData> calendarList = new ArrayList<CalendarHelper.CalendarData>();
                                        calendarList.add(cData);

                                        // Adds the one entry; the callback pops the screen once
                                        // the calendar step is finished.
                                        CalendarHelper.addClassesToCalendar(calendarList, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((MainNavigationActivity) getActivity()).popFragmentStack();
                                            }
                                        }, getActivity());
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                                    }
                                })
                                .show();
                    } else {
                        dialogHelper.showAlertDialog("", msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ((MainNavigationActivity) getActivity()).popFragmentStack();
                            }
                        });
                    }
                } else {
                    // The response maps its failure to a string resource, which picks the handling
                    // below.
                    int messageResource = response.getHumanizedMessageResource();

                    // No payment: the current selection and notes are packed into an appointment
                    // and passed in the arguments of the screen that switchToGetClassesFragment
                    // opens.
                    if (messageResource == R.string.appointment_no_payment) {
                        Appointment appoinmentToBook = new Appointment();
                        appoinmentToBook.setSessionType(scheduleItem.getSessionType());
                        appoinmentToBook.setStaff(scheduleItem.getStaff());
                        appoinmentToBook.setStartDateTime(selectedStartTime);
                        appoinmentToBook.setNotes(notes);

                        Bundle args = new Bundle();
                        args.putSerializable("BuyServicesFragment.ARG_APPOINTMENT", appoinmentToBook);

                        ((MainNavigationActivity) getActivity()).switchToGetClassesFragment(args);
                    } else if (messageResource == R.string.appointment_error_default) {
                        // The generic error message combines the session name with the server's
                        // error text.
                        String msg = getString(R.string.appointment_error_default, scheduleItem.getSessionType().getName(),
                                response.getErrorString());
                        dialogHelper.showAlertDialog(getString(R.string.dialog_error_title), msg);
                    } else if (messageResource == R.string.appointment_invalid_time) {
                        String msg = getString(R.string.appointment_invalid_time);
                        dialogHelper.showAlertDialog(getString(R.string.dialog_error_title), msg);
                    } else {
                        // Any other failure shows its mapped message resource directly.
                        dialogHelper.showAlertDialog(R.string.dialog_error_title, messageResource);
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception error, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddOrUpdateAppointments error=" + error);
                }

                asyncAddOrUpdateAppointmentsRequest = null;

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Without a visit, fetches the active times from the scheduled start to the bookable end; with
     * a visit, times becomes just the visit's start and the rows refresh at once.
     */
    private void asyncGetActiveSessionTimes() {
        if (visitItem == null) {
            // Any earlier fetch is cancelled so only the newest one fills times.
            if (asyncGetActiveSessionTimesRequest != null) {
                asyncGetActiveSessionTimesRequest.cancel();
            }

            Integer sessionTypeID = scheduleItem.getSessionType().getId();
            Date fromDate = scheduleItem.getStartDateTime();
            Date toDate = scheduleItem.getBookableEndDateTime();

            asyncGetActiveSessionTimesRequest = new AsyncGetActiveSessionTimesRequest("GetActiveSessionTimes", credentialsManager,
                    sessionTypeID, fromDate, toDate);

            asyncGetActiveSessionTimesRequest.execute(createAsyncGetActiveSessionTimesRequestListener());

            dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        } else {
            times = new ArrayList<Time>();

            Time time = new Time();
            time.setDateTime(visitItem.getStartDateTime());

            times.add(time);

            updateAppointmentData();
        }
    }

    /**
     * The server's times keep their time of day but get the schedule item's date, so a returned
     * 14:30 becomes 14:30 on the schedule item's day.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetActiveSessionTimesResponse> createAsyncGetActiveSessionTimesRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetActiveSessionTimesResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetActiveSessionTimesResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetActiveSessionTimes response=" + response);
                }

                // One Calendar is reused; each Time in the response is given the rebased Date in
                // place.
                Calendar timeCalendar = Calendar.getInstance();

                // Re-base the date in the times.
                Date dateFromSchedule = scheduleItem.getStartDateTime();
                Calendar scheduleCalendar = new GregorianCalendar();
                scheduleCalendar.setTime(dateFromSchedule);

                for (Time time : response.getTimes()) {
                    Date date = time.getDateTime();

                    timeCalendar.setTime(date);

                    // Copy year, month, and day
                    timeCalendar.set(Calendar.YEAR, scheduleCalendar.get(Calendar.YEAR));
                    timeCalendar.set(Calendar.MONTH, scheduleCalendar.get(Calendar.MONTH));
                    timeCalendar.set(Calendar.DAY_OF_MONTH, scheduleCalendar.get(Calendar.DAY_OF_MONTH));

                    time.setDateTime(timeCalendar.getTime());
                }

                // selectedStartTime is not reset here, so a time chosen earlier stays; an empty
                // list falls back to the scheduled start in updateAppointmentData.
                times = response.getTimes();

                updateAppointmentData();

                dialogHelper.hideModalProgressDialog();
            }

            @Override
            public void onServerRequestTaskError(Exception error, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetActiveSessionTimes error=" + error);
                }

                // Cleared only on error; times keeps whatever it held before, so the rows keep
                // their earlier values.
                asyncGetActiveSessionTimesRequest = null;

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }
}
