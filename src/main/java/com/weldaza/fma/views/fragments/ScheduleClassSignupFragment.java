/*
 * Lets the user book a recurring run of one class and shows the result. A five-row option list
 * (interval, weekdays, start date, end date, booking count) opens a dialog for each row tapped,
 * and each change recomputes the matching dates through getRecurringDates. The fields startDate,
 * endDate, everyAmountValue, everyKindValue, daysOfWeekArray and daysOfWeekSelectionArray are the
 * shared state that all listeners write and that getRecurringDates reads. The order of calls is
 * onCreate (reads the class argument), onCreateView (builds the rows) and onResume (loads the
 * class schedule, which replaces the weekday options). The button fetches classes with the same
 * description in the range, keeps those that match a computed date, adds the client to them and
 * shows a booking summary, while onPause cancels any request still running.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.CalendarFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.EveryMonthWeekWheelDialogFragment;
import com.weldaza.fma.views.fragments.dialogs.MultipleStringItemsFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.RecurringClassesFragmentDialog;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.WheelView;

public class ScheduleClassSignupFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Bundle key under which the caller passes the serializable ClassData that onCreate reads;
	 * without it onCreate fails on the cast or on later use.
	 */
	public static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";
	/**
	 * The class the user opened; its start and end times set the time of day for every computed
	 * recurring date.
	 */
	private ClassData mClassData;

	// Helpers
	private DialogHelper dialogHelper;

	// Asynchronous operations
	private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
	private AsyncGetClassesRequest asyncGetClassesRequest;
	private AsyncGetClassScheduleRequest asyncGetClassScheduleRequest;

	// User Interface Elements
	private ClassHeaderWithStaffHelper classHeader;

	/**
	 * Starts the sign-up sequence: fetch matching classes, filter them, then add the client.
	 */
	private Button classRecurringReservationButton;
	/**
	 * Shows the five option rows; a row's position is also the id passed to getDialogFragment.
	 */
	private ListView recurringReservationListView;
	private ReservationArrayAdapter listAdapter;

	/**
	 * Interval amount as text from the every_amount resource or the wheel dialog;
	 * getRecurringDates parses it as a whole number.
	 */
	private String everyAmountValue;
	/**
	 * Interval unit; only a value equal to the class_signup_weeks string means weeks, and any
	 * other value means blocks of four weeks.
	 */
	private String everyKindValue;

	/**
	 * Weekday names the user can pick from; daysOfWeekSelectionArray is parallel to it and must
	 * have the same length.
	 */
	private String[] daysOfWeekArray;

	private boolean[] daysOfWeekSelectionArray;
	/**
	 * User-chosen last day; after a pick it holds midnight of that day, and getRecurringDates adds
	 * the class end time to it.
	 */
	private Date endDate;

	/**
	 * User-chosen first day; recurring dates start on or after it, at the class start time.
	 */
	private Date startDate;
	/**
	 * Short weekday name in the default locale, used as the initial single weekday option.
	 */
	private final SimpleDateFormat formatterDOW = new SimpleDateFormat(
			DATE_FORMAT_DOW, Locale.getDefault());

	/**
	 * Full weekday name, short month name and day number, shown in brackets in the start and end
	 * date rows.
	 */
	private final SimpleDateFormat formatterDOWTime = new SimpleDateFormat(
			DATE_FORMAT_DOW_TIME, Locale.getDefault());

	/**
	 * The rows behind the list: index 0 interval, 1 weekdays, 2 start date, 3 end date, 4 count.
	 * Listeners update them by these fixed indexes.
	 */
	private List<ReservationCellInfo> reservationList;

	/**
	 * Classes from the last filtered fetch; it starts with only the opened class.
	 */
	private List<ClassData> selectedClasses;
	// Dialogs and dialogs resources

	private DialogFragment everyMonthWeekDialog;
	/**
	 * The date dialogs are rebuilt on each tap so that they open on the current date.
	 */
	private DialogFragment startDateDialog;
	private DialogFragment endDateDialog;
	private DialogFragment daysOfWeekDialog;

	/**
	 * Each dialog id equals the position of its row in the list, so onItemClick can pass the
	 * position straight through.
	 */
	protected static final int EVERY_DIALOG_ID = 0;
	protected static final int DAYS_OF_WEEK_DIALOG_ID = 1;
	protected static final int STARTDATE_DIALOG_ID = 2;
	protected static final int ENDDATE_DIALOG_ID = 3;

	/**
	 * Records which date dialog was opened last, because both date dialogs share mDateSetListener.
	 */
	private int datePickerIndex;

	/**
	 * Pattern for formatterDOWTime.
	 */
	public static final String DATE_FORMAT_DOW_TIME = "EEEE MMM/d";
	/**
	 * Pattern for formatterDOW.
	 */
	public static final String DATE_FORMAT_DOW = "EEE";

	protected static final String TAG = ScheduleClassSignupFragment.class
			.getSimpleName();

	/**
	 * Empty public constructor, which Android needs to recreate the fragment; the class arrives
	 * through the ARG_CLASS argument.
	 */
	public ScheduleClassSignupFragment() {

	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session each time the fragment becomes visible; onStop ends it.
		FlurryAgent.onStartSession(this.getActivity(),
				ApplicationConstants.FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this.getActivity());
	}

	// Listeners
	private CalendarDatePickerDialog.OnDateSetListener mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(CalendarView view, int year, int monthOfYear,
				int dayOfMonth) {
			// datePickerIndex was set when getDialogFragment built the dialog, so it tells a start
			// pick from an end pick.
			if (datePickerIndex == STARTDATE_DIALOG_ID) {
				changeStartDate(dayOfMonth, monthOfYear, year);
			} else if (datePickerIndex == ENDDATE_DIALOG_ID) {
				changeEndDate(dayOfMonth, monthOfYear, year);
			}
		}
	};

	private EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener everyMonthWeekValueChangeListener = new EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener() {
		@Override
		public void onSingleValueChanged(WheelView wheel, String kind,
				String value) {

			// Store the wheel values first because both the row text and
			// updateAmountOfReservations read these fields.
			everyAmountValue = value;
			everyKindValue = kind;

			// Update reservation list
			String text = getString(R.string.reservation_weeks_row,
					everyAmountValue, everyKindValue);
			// Row 0 is the interval row.
			ReservationCellInfo info = reservationList.get(0);
			info.setText(text);

			updateAmountOfReservations();
			listAdapter.notifyDataSetChanged();
		}
	};
	private MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener daysOfWeekDialogListener = new MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener() {
		@Override
		public void onPositiveClickFragmentDialog(String[] items,
				boolean[] selection) {

			// Compacts the chosen names in order; for example, items Mon, Wed, Fri with selection
			// true, false, true give Mon, Fri and the row text "Mon - Fri".
			String[] tempSelection = new String[items.length];

			int j = 0;
			for (int i = 0; i < items.length; i++) {
				if (selection[i] == true) {
					tempSelection[j] = items[i];
					j++;
				}
			}

			String[] selectedDaysArray = new String[j];

			for (int i = 0; i < selectedDaysArray.length; i++) {
				selectedDaysArray[i] = tempSelection[i];
			}

			// Keeps the dialog's selection array as the new state; its indexes must line up with
			// daysOfWeekArray for getRecurringDates.
			daysOfWeekSelectionArray = selection;

			ReservationCellInfo info = reservationList.get(1);
			info.setText(StringUtil.join(selectedDaysArray, " - "));
			updateAmountOfReservations();
			listAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the class before any view code runs, because onCreateView and every later step
		// depend on mClassData.
		mClassData = (ClassData) getArguments().getSerializable(ARG_CLASS);
		dialogHelper = new DialogHelper(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds the views, fills the option list with the class's defaults and wires the sign-up
		// button.
		View v = inflater.inflate(R.layout.fragment_schedule_class_signup,
				container, false);

		classHeader = new ClassHeaderWithStaffHelper(this, v);

		View classDetailBackground = v
				.findViewById(R.id.classDetailBackground);
		// Draws the detail background in the theme colour at 80 percent alpha.
		classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper
				.adjustAlpha(getResources().getColor(R.color.classDetailTextBackground), 0.8F)));

		classRecurringReservationButton = (Button) v
				.findViewById(R.id.class_reservation_recurring);

		recurringReservationListView = (ListView) v
				.findViewById(R.id.class_reservation_list);

		// Start and end both begin on the class's own date, so the first count shows one booking:
		// the class itself.
		startDate = new Date(mClassData.getStartDateTime().getTime());
		endDate = new Date(mClassData.getStartDateTime().getTime());

		// Must run after the list view is found and both dates are set, since it binds the adapter
		// and formats the dates.
		updateRecurringReservationInfo();

		selectedClasses = new ArrayList<ClassData>();
		selectedClasses.add(this.mClassData);

		classRecurringReservationButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						signUpToRecurringClass(mClassData.getId(), mClassData
								.getClassDescription().getId());
					}
				});

		// Colours the sign-up button with the success colour.
		FMAButtonHelper.setButtonBackgroundColor(classRecurringReservationButton, 
				getResources().getColor(R.color.successAction));

		updateClassData();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the schedule on every resume, which refreshes the weekday options and keeps the
		// days already picked.
		asyncGetClassSchedule();
	}

	/**
	 * Stores the class information variables
	 */
	private void updateRecurringReservationInfo() {

		// Parameters from resources
		Resources res = getResources();
		// Sets the defaults (class weekday selected, first interval amount and unit) and builds
		// the five rows with their adapter.
		String[] everyTypeItems = res.getStringArray(R.array.every_types);
		String[] everyAmountItems = res.getStringArray(R.array.every_amount);

		// At first the only weekday option is the class's own weekday, and it is selected.
		daysOfWeekArray = new String[] { formatterDOW.format(this.mClassData
				.getStartDateTime()) };

		daysOfWeekSelectionArray = new boolean[] { true };

		everyAmountValue = everyAmountItems[0];
		everyKindValue = everyTypeItems[0];

		// Initialize reservation list
		reservationList = new ArrayList<ReservationCellInfo>();

		// Titles come from reservation_items; its order must match the row indexes the listeners
		// use.
		String[] reservationItems = getResources().getStringArray(
				R.array.reservation_items);
		String text = "";

		// Fill reservation array
		for (int i = 0; i < reservationItems.length; i++) {
			ReservationCellInfo info = new ReservationCellInfo();

			info.setTitle(reservationItems[i]);

			// Switch each item
			switch (i) {
			case 0:
				text = getString(R.string.reservation_weeks_row,
						everyAmountItems[0], everyTypeItems[0]);
				break;

			case 1:
				text = daysOfWeekArray[0];
				break;

			case 2: // Date
				text = String.format("(%s)", formatterDOWTime.format(startDate));
				break;

			case 3: // Date
				text = String.format("(%s)", formatterDOWTime.format(endDate));
				break;

			// The count starts at one because the start date, end date and selected weekday all
			// equal the class's day.
			case 4: // Number
				text = "1";
				break;

			// Any title beyond the fifth gets placeholder text.
			default:
				text = "Error";
				break;
			}

			info.setText(text);

			reservationList.add(info);

		}

		listAdapter = new ReservationArrayAdapter(getActivity(),
				reservationList);
		recurringReservationListView.setAdapter(listAdapter);
		recurringReservationListView.setOnItemClickListener(this);
	}

	/**
	 * Updates the user interface accordingly. Need to call this each
	 * time it is modified
	 */
	private void updateClassData() {

		// Reads the gym settings and the billing-warning flag and passes them to the header view.
		GymSettings settings = CredentialsManager
				.getInstance(getActivity()).getGymInfo().getSettings();

		LocationMBOSettings mboSettings = CredentialsManager
				.getInstance(getActivity()).getMBOSettings();
		// With no location settings there is no billing warning.
		boolean billingWarning = mboSettings != null ? mboSettings
				.getSubsInRed() : false;

		classHeader.setupWithClassData(mClassData, settings, billingWarning);
	}

	/**
	 * Answers and creates the dialogs shows in ListView callback
	 * 
	 * @param id
	 *            DialogFragment to create
	 * @return DialogFragement
	 */
	protected DialogFragment getDialogFragment(final int id) {
		// The interval and weekday dialogs are created once and reused; the date dialogs are
		// rebuilt each time. Position 4 (the count row) and unknown ids return null, so no dialog
		// opens.
		DialogFragment df = null;
		switch (id) {

		case EVERY_DIALOG_ID:

			if (everyMonthWeekDialog == null) {
				everyMonthWeekDialog = EveryMonthWeekWheelDialogFragment
						.newInstance(R.string.class_signup_make_this_reservation_every, everyMonthWeekValueChangeListener);
			}

			df = everyMonthWeekDialog;
			break;

		case DAYS_OF_WEEK_DIALOG_ID:

			if (daysOfWeekDialog == null) {
				daysOfWeekDialog = MultipleStringItemsFragmentDialog
						.newInstance(R.string.class_signup_select_day,
								daysOfWeekArray, daysOfWeekSelectionArray,
								daysOfWeekDialogListener);
			}

			df = daysOfWeekDialog;
			break;

		case STARTDATE_DIALOG_ID:

			// Splits startDate into year, zero-based month and day for the picker.
			Calendar startCalendar = new GregorianCalendar();
			startCalendar.setTime(startDate);
			int startYear = startCalendar.get(Calendar.YEAR);
			int startMonth = startCalendar.get(Calendar.MONTH);
			int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);

			startDateDialog = CalendarFragmentDialog.newInstance(
					mDateSetListener, startYear, startMonth, startDay);

			// Must be set here so that the shared listener sends the pick to changeStartDate.
			datePickerIndex = STARTDATE_DIALOG_ID;

			df = startDateDialog;
			break;

		case ENDDATE_DIALOG_ID:

			Calendar endCalendar = new GregorianCalendar();
			endCalendar.setTime(endDate);
			int endYear = endCalendar.get(Calendar.YEAR);
			int endMonth = endCalendar.get(Calendar.MONTH);
			int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);

			endDateDialog = CalendarFragmentDialog.newInstance(mDateSetListener, endYear,
					endMonth, endDay);

			// Routes the shared listener to changeEndDate.
			datePickerIndex = ENDDATE_DIALOG_ID;

			df = endDateDialog;
			break;
		}

		return df;
	}

	/**
	 * Changes the start date and updates the reservation row
	 * 
	 * @param day
	 * @param month
	 * @param year
	 */
	private void changeStartDate(int day, int month, int year) {
		// The picker's month is zero-based, as GregorianCalendar expects; the result is midnight
		// of the chosen day. For a class at 18:00 on day 10, picking day 10 gives midnight of day
		// 10, which equals the class day's start and is accepted.
		Calendar selectedDateCalendar = new GregorianCalendar(year, month, day);
		Date selectedDate = selectedDateCalendar.getTime();

		// Days before the class's own day are rejected and leave startDate unchanged.
		if (selectedDate.compareTo(getStartOfDay(mClassData.getStartDateTime())) < 0) {
			dialogHelper.showAlertDialog(android.R.string.dialog_alert_title,
					R.string.class_signup_date_start_before_class);
		} else {
			// Assign before the end check so that changeEndDate compares against the new start.
			startDate = selectedDate;

			// Compare with endDate to keep a startDate before the ending
			if (startDate.after(endDate)) {
				// Moves the end to the same day; that passes changeEndDate's check because the new
				// start's day start equals this midnight.
				changeEndDate(day, month, year);
			}

			String text = String.format("(%s)", formatterDOWTime.format(startDate));

			ReservationCellInfo info = reservationList.get(2);
			info.setText(text);

			updateAmountOfReservations();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Changes the end date and updates the reservation row
	 * 
	 * @param day
	 * @param month
	 * @param year
	 */
	private void changeEndDate(int day, int month, int year) {
		// Midnight of the picked day, compared with the start of startDate's day; picking the same
		// day as the start is allowed.
		Date selectedDate = new GregorianCalendar(year, month, day).getTime();

		// Days before the start date's day are rejected and leave endDate unchanged.
		if (selectedDate.compareTo(getStartOfDay(startDate)) < 0) {
			dialogHelper.showAlertDialog(android.R.string.dialog_alert_title,
					R.string.class_signup_date_end_before_start);
		} else {
			endDate = selectedDate;
			String text = String.format("(%s)", formatterDOWTime.format(endDate));

			// Row 3 is the end date row.
			ReservationCellInfo info = reservationList.get(3);
			info.setText(text);

			updateAmountOfReservations();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns midnight of the given date's day
	 */
	private Date getStartOfDay(Date date) {
		// Rebuilds the date from only year, month and day, which drops the time of day in the
		// default time zone.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return new GregorianCalendar(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).getTime();
	}

	/**
	 * Update reservations row based on selected days
	 */
	private void updateAmountOfReservations() {
		// The count covers every selected weekday, so two weekdays over three weeks at interval 1
		// give six.
		List<Date> selectedDates = getRecurringDates();

		ReservationCellInfo info = reservationList.get(4);

		info.setText("" + selectedDates.size());

	}

	/**
	 * Cancel the asynchronous operations
	 */
	@Override
	public void onPause() {
		// Cancels each running request and clears its field, so no listener acts on this fragment
		// after it is paused.
		super.onPause();
		if (asyncAddClientsToClassesRequest != null) {
			asyncAddClientsToClassesRequest.cancel();
			asyncAddClientsToClassesRequest = null;
		}
		if (asyncGetClassesRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}

		if (asyncGetClassScheduleRequest != null) {
			asyncGetClassScheduleRequest.cancel();
			asyncGetClassScheduleRequest = null;
		}
	}

	protected void signUpToRecurringClass(final Integer classId,
			Integer classDescriptionId) {
		// Shows progress and fetches classes of the same description between startDate and
		// endDate; the listener continues the sequence.
		final Application app = (Application) this.getActivity()
				.getApplication();

		dialogHelper.showModalProgressDialog(
				R.string.progress_dialog_processing_message);

		asyncGetClassesWithDescriptionId(app.getCredentialsManager(),
				startDate, endDate, classDescriptionId);
	}

	/**
	 * Adds the client to the given classes
	 */
	protected void asyncAddClientsToClasses(
			final CredentialsManager credentialsManager,
			final Integer[] classIds) {
		// The email confirmation setting defaults to true when it has never been set.
		final String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		final boolean sendEmailPreference = sharedPref.getBoolean(
				prefEmailConfirmation, true);

		asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest(
				"AddClientToClass", credentialsManager,
				credentialsManager.getClientId(), classIds,
				sendEmailPreference);

		// Shows its own progress dialog because the fetch listener hid the previous one just
		// before calling this method.
		dialogHelper.showModalProgressDialog(
				R.string.progress_dialog_processing_message);
		// This path always books directly, so isWaitList is false.
		asyncAddClientsToClassesRequest.execute(createAddClientsToClassListener(
				credentialsManager.getClientId(), classIds, false));
	}

	/**
	 * Creates the listener that handles the result of adding the client to
	 * the classes
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(
			final String clientId, final Integer[] classIds,
			final boolean isWaitList) {
		// On success, marks the opened class as reserved, records one visit, shows a sorted
		// booking summary and offers to add the classes to the calendar. Every exit closes this
		// fragment.
		return new AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(
					AddClientsToClassesResponse response, String tag) {

				if (LogConstants.DEBUG) {
					Log.d(TAG, "AddClientsToClasses response=" + response);
				}
				dialogHelper.hideModalProgressDialog();

				Application app = (Application) getActivity()
						.getApplication();

				// LOG FLURRY EVENT
				final Map<String, String> params = app.getFlurryParameters();
				params.put("clientID", clientId);
				params.put("classIDs", TextUtils.join(",", classIds));
				params.put("isWaitList", String.valueOf(isWaitList));
				params.put("API response Status", response.getStatus());

				FlurryAgent.logEvent("AddClientsToClasses", params);
				// END LOG FLURRY EVENT

				if (response.isSuccess()) {
					ArrayList<ClassData> classes = new ArrayList<ClassData>(
							response.getClasses());

					// Taken before sorting, so it is the first class in the order the server
					// returned.
					ClassData classData = classes.get(0);

					Collections.sort(classes,
							GetClassesResponse.getClassDataComparatorByDate());

					mClassData.setIsReservation(true);

					Visit classVisit = new Visit();
					classVisit.setClassID(classData.getId());
					// The visit uses the first client listed on that class.
					classVisit.setClient(classData.getClients().get(0));
					classVisit.setName(mClassData
							.getClassDescription().getName());
					classVisit.setStartDateTime(classData.getStartDateTime());
					classVisit.setEndDateTime(classData.getEndDateTime());

					List<Visit> visits = new ArrayList<Visit>();
					visits.add(classVisit);

					mClassData.setVisits(visits);

					// The booked count on the opened class grows by one, whatever number of
					// classes was booked.
					mClassData.setTotalBooked(mClassData.getTotalBooked() + 1);
					DialogFragment df = RecurringClassesFragmentDialog
							.newInstance(
									R.string.booking_summary,
									classes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// After the summary closes, asks whether to add the
											// booked classes to the device calendar; both answers
											// end by popping this fragment.
											new AlertDialog.Builder(
													getActivity())
													.setTitle(
															R.string.class_signup_add_event_calendar_title)
													.setIcon(
															android.R.drawable.ic_popup_reminder)
													.setMessage(
															R.string.class_signup_add_event_calendar_text)
													.setPositiveButton(
															android.R.string.yes,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	CalendarHelper
																			.addClassesToCalendar(
																					getActivity(),
																					classes,
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							((MainNavigationActivity) getActivity())
																									.popFragmentStack();
																						}
																					});
																}
															})
													.setNegativeButton(
															android.R.string.no,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	((MainNavigationActivity) getActivity())
																			.popFragmentStack();
																}
															}).show();
										}
									});

					DialogHelper.showFragmentDialog(getActivity(), df);

				} else {
					// On failure the summary shows the classes the response returned, unsorted,
					// and closing it pops this fragment.
					ArrayList<ClassData> classes = new ArrayList<ClassData>(
							response.getClasses());

					DialogFragment df = RecurringClassesFragmentDialog
							.newInstance(
									R.string.booking_summary,
									classes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((MainNavigationActivity) getActivity())
													.popFragmentStack();
										}
									});

					DialogHelper.showFragmentDialog(getActivity(), df);
				}
			}

			@Override
			public void onServerRequestTaskError(Exception e, String tag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "AddClientsToClasses error=" + e);
				}
				// Hides progress before showing the connection error dialog.
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();

			}

		};
	}

	/**
	 * Retrieves the schedule of the class
	 */
	protected void asyncGetClassSchedule() {
		if (asyncGetClassScheduleRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}

		// Requests the schedule for the class's schedule id over the class's own start and end
		// times.
		dialogHelper.showModalProgressDialog(
				R.string.progress_dialog_processing_message);

		Integer classScheduleID = mClassData.getClassScheduleId();

		Application app = (Application) this.getActivity().getApplication();
		CredentialsManager credentialsManager = app.getCredentialsManager();

		asyncGetClassScheduleRequest = new AsyncGetClassScheduleRequest(
				"GetClassScheduleRequest", credentialsManager, classScheduleID,
				mClassData.getStartDateTime(), mClassData.getEndDateTime());
		asyncGetClassScheduleRequest
				.execute(createAsyncGetClassScheduleListener());
	}

	/**
	 * Creates the listener that handles the class schedule response
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<GetClassScheduleResponse> createAsyncGetClassScheduleListener() {
		// Replaces the weekday options with the schedule's days, keeping the picks the user made,
		// then walks the schedule's date range.
		return new AsyncServerRequestTask.ServerRequestTaskListener<GetClassScheduleResponse>() {

			@Override
			public void onServerRequestTaskComplete(
					GetClassScheduleResponse response, String tag) {

				dialogHelper.hideModalProgressDialog();

				List<String> availableDates = new ArrayList<String>();

				// The days picked so far stay picked when the schedule is loaded again on resume.
				// At first that is the class's own weekday.
				List<String> selectedDays = new ArrayList<String>();
				for (int i = 0; i < daysOfWeekArray.length; i++) {
					if (daysOfWeekSelectionArray[i]) {
						selectedDays.add(daysOfWeekArray[i].toUpperCase());
					}
				}

				// Clears both arrays first, so if the response fails or has no schedule they stay
				// empty and later counts find no dates.
				daysOfWeekArray = new String[0];
				daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];

				daysOfWeekArray = new String[0];

				if (response.isSuccess()
						&& response.getClassSchedule() != null) {
					DateFormat dateFormatter = DateFormat.getDateInstance(
							DateFormat.LONG, Locale.getDefault());
					ClassSchedule classSchedule = response.getClassSchedule();
					Map<String, Integer> daysOfWeekMap = classSchedule
							.getDaysOfWeekString();
					Set<String> daysOfWeek = daysOfWeekMap.keySet();

					// Update variables
					daysOfWeekArray = new String[daysOfWeek.size()];
					daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];
					daysOfWeekArray = daysOfWeek.toArray(daysOfWeekArray);

					// Select the days of the week that we selected
					for (int i = 0; i < daysOfWeekArray.length; i++) {
						// Matching ignores case, so a picked name matches a key that differs only
						// in case.
						if (selectedDays.contains(daysOfWeekArray[i].toUpperCase())) {
							daysOfWeekSelectionArray[i] = true;
						}
					}

					// These locals hide the startDate and endDate fields, so the user's chosen
					// range is not changed here.
					Date startDate = classSchedule.getStartDate();
					Date endDate = classSchedule.getEndDate();

					// Both bounds are moved up to the current time when they lie in the past.
					if (startDate.compareTo(Calendar.getInstance().getTime()) < 0) {
						startDate = Calendar.getInstance().getTime();
					}

					if (endDate.compareTo(Calendar.getInstance().getTime()) < 0) {
						endDate = Calendar.getInstance().getTime();
					}

					Date nextDate = startDate;

					// Steps one day at a time and collects, as long date text, each day whose
					// weekday number is a value in the schedule map.
					while (nextDate.compareTo(endDate) <= 0) {
						Calendar nextDateCalendar = Calendar.getInstance();
						nextDateCalendar.setTime(nextDate);

						if (daysOfWeekMap.containsValue(nextDateCalendar
								.get(Calendar.DAY_OF_WEEK))) {
							availableDates.add(dateFormatter.format(nextDate));
						}
						nextDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
						nextDate = nextDateCalendar.getTime();
					}

					response.getClassSchedule().getDayFriday();
				}
			}

			@Override
			public void onServerRequestTaskError(Exception e, String tag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetClasses error=" + e);
				}
				// Clears the request field, hides progress and shows the connection error.
				asyncGetClassesRequest = null;
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();

			}

		};
	}

	// //////////////////////////////////////////////////////////////
	// ////////// LISTVIEW METHODS
	// //////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position maps directly to a dialog id; the count row yields null and nothing opens.
		DialogFragment df = getDialogFragment(position);

		if (df != null) {
			DialogHelper.showFragmentDialog(getActivity(), df);
		}

	}

	/**
	 * Retrieves the list of available classes
	 */
	protected void asyncGetClassesWithDescriptionId(
			final CredentialsManager credentialsManager,
			final Date startDateTime, final Date endDateTime,
			Integer classDescriptionId) {
		// Cancels any fetch still running so that only one result reaches the listener.
		if (asyncGetClassesRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}

		asyncGetClassesRequest = new AsyncGetClassesRequest("GetClasses",
				credentialsManager, startDateTime, endDateTime,
				classDescriptionId);
		asyncGetClassesRequest.execute(createAysncGetClassesListener());
	}

	/**
	 * Keeps only fetched classes whose start time equals a computed recurring date, sorts them by
	 * date and books them; with none left it shows a no-classes alert.
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse> createAysncGetClassesListener() {
		return new AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetClassesResponse response,
					String tag) {

				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetClasses response=" + response);
				}
				asyncGetClassesRequest = null;

				List<ClassData> classes = response.getClasses();

				Application app = (Application) getActivity()
						.getApplication();
				Integer[] classesId;
				List<ClassData> filteredClasses = new ArrayList<ClassData>();
				// The dates are recomputed from the current options at the time the response
				// arrives.
				List<Date> selectedDates = getRecurringDates();

				int size = 0;
				if (classes.size() > 0) {
					for (ClassData classData : classes) {
						if (isClassDataInSelectedRecurrentPeriod(classData,
								selectedDates)) {
							filteredClasses.add(classData);
						}
					}
				}

				Collections.sort(filteredClasses,
						GetClassesResponse.getClassDataComparatorByDate());

				size = filteredClasses.size();
				classesId = new Integer[size];

				for (int i = 0; i < size; i++) {
					classesId[i] = filteredClasses.get(i).getId();
				}

				// Call add students
				dialogHelper.hideModalProgressDialog();
				if (size > 0) {
					// Remembers the classes that are about to be booked.
					selectedClasses = filteredClasses;
					asyncAddClientsToClasses(
							app.getCredentialsManager(), classesId);

				} else {
					dialogHelper.showAlertDialog(
							android.R.string.dialog_alert_title,
							R.string.dialog_no_classes_detected);
				}

			}

			@Override
			public void onServerRequestTaskError(Exception e, String tag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetClasses error=" + e);
				}
				asyncGetClassesRequest = null;
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();

			}

		};
	}

	/**
	 * Determines whether the class data belongs to the selected recurring dates
	 * or not
	 * 
	 * @param pClassData
	 *            class data representing a class
	 * @param selectedDates
	 *            list of selected recurring dates
	 * @return whether the class data is in the selected recurring period
	 */
	public boolean isClassDataInSelectedRecurrentPeriod(ClassData pClassData,
			List<Date> selectedDates) {

		// Zeroes seconds and milliseconds to match the computed dates. A class qualifies only if
		// its date and its hour and minute equal one of them, for example the same weekday at the
		// template class's 18:00.
		Date pClassTime = pClassData.getStartDateTime();

		Calendar pClassCalendar = new GregorianCalendar();
		pClassCalendar.setTime(pClassTime);

		pClassCalendar.set(Calendar.SECOND, 0);
		pClassCalendar.set(Calendar.MILLISECOND, 0);

		boolean isInSelectedDates = false;
		for (Date date : selectedDates) {
			// Stops at the first exact match.
			isInSelectedDates |= pClassCalendar.getTime().equals(date);

			if (isInSelectedDates == true) {
				break;
			}
		}

		return isInSelectedDates;
	}

	/**
	 * Moves the calendar until it arrives to the day of the week
	 * 
	 * @param calendar
	 * @param dayOfWeek
	 */
	private void moveCalendarUntilNextDayOfWeek(Calendar calendar, String dayOfWeek) {
		// "%ta" gives the short weekday name in the default locale, compared without case. The
		// loop stops only on a match, so dayOfWeek must be a name that "%ta" can produce.
		while (!String.format("%ta", calendar.getTime()).equalsIgnoreCase(dayOfWeek)) {
			calendar.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Returns the list of dates that matches with the selected criteria
	 * 
	 * @return List<Date> list of recurring dates for the selected days of the
	 *         week
	 */
	private List<Date> getRecurringDates() {
		// For each selected weekday, starts on startDate at the class start time, moves forward to
		// that weekday, then steps by the interval while the date is at or before the end bound.
		// Results from all weekdays are appended, not sorted.
		List<Date> recurringDates = new ArrayList<Date>();

		Calendar startDateCalendar = new GregorianCalendar();
		Calendar startTimeCalendar = new GregorianCalendar();

		Calendar endDateTimeCalendar = new GregorianCalendar();
		Calendar endTimeCalendar = new GregorianCalendar();

		endTimeCalendar.setTime(mClassData.getEndDateTime());

		endDateTimeCalendar.setTime(endDate);
		// The end bound is endDate's day at the class end time, so a class starting on the last
		// day is still counted.
		endDateTimeCalendar.set(Calendar.HOUR_OF_DAY,
				endTimeCalendar.get(Calendar.HOUR_OF_DAY));
		endDateTimeCalendar.set(Calendar.MINUTE,
				endTimeCalendar.get(Calendar.MINUTE));
		endDateTimeCalendar.set(Calendar.SECOND, 0);
		endDateTimeCalendar.set(Calendar.MILLISECOND, 0);

		startTimeCalendar.setTime(mClassData.getStartDateTime());

		// everyAmountValue must hold a whole number, or this throws NumberFormatException.
		int every = Integer.valueOf(everyAmountValue);
		String weeks = getString(R.string.class_signup_weeks);

		// Same compaction as the weekday dialog listener, here driven by the stored selection.
		String[] tempSelection = new String[daysOfWeekArray.length];

		int j = 0; // tempSelection index
		for (int i = 0; i < daysOfWeekArray.length; i++) {
			if (daysOfWeekSelectionArray[i] == true) {
				tempSelection[j] = daysOfWeekArray[i];
				j++;
			}
		}

		String[] selectedDaysArray = new String[j];

		for (int i = 0; i < selectedDaysArray.length; i++) {
			selectedDaysArray[i] = tempSelection[i];
		}

		for (String dayOfWeek : selectedDaysArray) {

			// Each weekday restarts from startDate at the class's hour and minute, with seconds
			// zeroed for the later exact comparison.
			startDateCalendar.setTime(startDate);
			startDateCalendar.set(Calendar.HOUR_OF_DAY,
					startTimeCalendar.get(Calendar.HOUR_OF_DAY));
			startDateCalendar.set(Calendar.MINUTE,
					startTimeCalendar.get(Calendar.MINUTE));
			startDateCalendar.set(Calendar.SECOND, 0);
			startDateCalendar.set(Calendar.MILLISECOND, 0);

			// Make sure our start date matches the day of week
			moveCalendarUntilNextDayOfWeek(startDateCalendar, dayOfWeek);

			while (startDateCalendar.compareTo(endDateTimeCalendar) <= 0) {
				recurringDates.add(startDateCalendar.getTime());

				// Move the date as much as it corresponds.
				if (weeks != null && weeks.equals(everyKindValue)) {
					startDateCalendar.add(Calendar.WEEK_OF_YEAR, every);
				} else {
					startDateCalendar.add(Calendar.WEEK_OF_YEAR, every * 4);
				}
			}
		}

		return recurringDates;
	}

}
