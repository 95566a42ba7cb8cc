/*
 * Shows the services a client can buy and lets them pick services to move into a shopping cart. A
 * class list, appointment or enrollment passed in the arguments (or restored from saved state)
 * limits the service query to that item and makes the list single choice; without arguments the
 * list is multiple choice and filtered by the gym's category filter. Loading has two stages:
 * GetServices fetches the offer, then GetServicesForClient fetches the client's view, and the
 * shown list is the overlap of both, sorted by the gym's sort order. Checking items opens an
 * action mode whose checkout button passes the checked services and the target item to the cart
 * fragment.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetServicesForClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuyServicesFragment extends ListFragment {
    protected static final String TAG = BuyServicesFragment.class
            .getSimpleName();

    /**
     * These keys are used both for the fragment arguments and for the saved instance state, so the
     * same names restore either source.
     */
    public static final String ARG_CLASS_LIST = "BuyServicesFragment.ARG_CLASS_LIST";
    public static final String ARG_APPOINTMENT = "BuyServicesFragment.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "BuyServicesFragment.ARG_ENROLLMENT";
    public static final String ARG_IS_FOR_WAITLIST = "BuyServicesFragment.ARG_IS_FOR_WAITLIST";

    protected SwipeRefreshLayout refreshLayout;

    /**
     * At most one of classesToBuy, appointmentToBuy and enrollmentToBuy drives the query:
     * asyncGetServices checks classes first, then appointment, then enrollment.
     */
    private ArrayList<ClassData> classesToBuy;
    private Appointment appointmentToBuy;
    private ClassSchedule enrollmentToBuy;
    private boolean isForWaitlist;
    private DialogHelper dialogHelper;
    /**
     * Merged and sorted services from the last successful load; it is replaced, not appended, on
     * each load.
     */
    private List<Service> list;

    /**
     * Requests still in flight, kept so onPause can cancel them; the first-stage field is set to
     * null once its result arrives.
     */
    private AsyncGetServicesRequest asyncGetServicesRequest;
    private AsyncGetServicesForClientRequest asyncGetServicesForClientRequest;

    /**
     * Checkout action mode; non-null only while it is on screen, so it is never started twice.
     */
    private ActionMode mMode;

    /**
     * Exactly one of these two views is visible, chosen by the login state on each resume.
     */
    private TextView loggedOutText;
    private ViewGroup loggedInView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is bound to the activity here and used for the modal progress dialog and the
        // connection error dialog.
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_buyservices, container,
                false);

        refreshLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe_container);

        loggedOutText = (TextView) v.findViewById(R.id.store_loggedout);
        loggedInView = (ViewGroup) v.findViewById(R.id.store_loggedin);

        TextView almostThereTextView = (TextView) v.findViewById(R.id.almost_there);


        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground, R.color.neutralAction,
                R.color.contactAction);
        // Pull-to-refresh reruns the full two-stage load; asyncGetServices skips the modal dialog
        // while the swipe spinner is already showing.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                asyncGetServices();
            }
        });

        Bundle args = getArguments();

        ListView listView = (ListView) v.findViewById(android.R.id.list);

        // Any non-empty arguments make the list single choice, even when none of the three item
        // keys is present; missing keys read back as null and false.
        if (args != null && !args.isEmpty()) {
            classesToBuy = (ArrayList<ClassData>) args.getSerializable(ARG_CLASS_LIST);
            appointmentToBuy = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentToBuy = (ClassSchedule) args.getSerializable(ARG_ENROLLMENT);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            classesToBuy = null;
            enrollmentToBuy = null;
            appointmentToBuy = null;
            isForWaitlist = false;

            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        // Saved state overrides the arguments, since it holds the field values as they were at
        // save time, including any that were null.
        if (savedInstanceState != null) {

            appointmentToBuy = (Appointment) savedInstanceState
                    .getSerializable(ARG_APPOINTMENT);

            enrollmentToBuy = (ClassSchedule) savedInstanceState
                    .getSerializable(ARG_ENROLLMENT);

            classesToBuy = (ArrayList<ClassData>) savedInstanceState
                    .getSerializable(ARG_CLASS_LIST);

            isForWaitlist = savedInstanceState
                    .getBoolean(ARG_IS_FOR_WAITLIST);
        }

        // The banner appears whenever there is something to book; an appointment or enrollment
        // counts as one visit, otherwise the class count is used, e.g. three classes give "3".
        boolean showAlmostThere = appointmentToBuy != null
                || enrollmentToBuy != null || classesToBuy != null;

        if (showAlmostThere) {
            int amountOfVisits;

            if (appointmentToBuy != null || enrollmentToBuy != null) {
                amountOfVisits = 1;
            } else {
                amountOfVisits = classesToBuy.size();
            }

            almostThereTextView.setText(getString(R.string.getclasses_almost_there, amountOfVisits));
        }

        almostThereTextView.setVisibility(showAlmostThere ? View.VISIBLE : View.GONE);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);

        // The empty view gets a 150 dp exclamation icon drawn above its text.
        IconDrawable emptyIcon = new IconDrawable(getActivity(),
          Iconify.IconValue.fa_exclamation_circle).colorRes(
          R.color.menuPrimaryText).sizeDp(150);

        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        return v;
    }

    /**
     * Removes the four booking keys from the arguments, so a later onCreateView reading these
     * arguments no longer targets the same item; if no other keys remain, the list falls back to
     * multiple choice. The fields themselves are left as they are.
     */
    protected void emptyToBookArguments() {

        Bundle args = getArguments();

        if (args == null) {
            return;
        }

        if (args.containsKey(ARG_CLASS_LIST)) {
            args.remove(ARG_CLASS_LIST);
        }

        if (args.containsKey(ARG_APPOINTMENT)) {
            args.remove(ARG_APPOINTMENT);
        }

        if (args.containsKey(ARG_ENROLLMENT)) {
            args.remove(ARG_ENROLLMENT);
        }

        if (args.containsKey(ARG_IS_FOR_WAITLIST)) {
            args.remove(ARG_IS_FOR_WAITLIST);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are written as well, so a restore clears anything taken from the arguments.
        outState.putSerializable(ARG_CLASS_LIST, classesToBuy);
        outState.putSerializable(ARG_APPOINTMENT, appointmentToBuy);
        outState.putSerializable(ARG_ENROLLMENT, enrollmentToBuy);
        outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login state is read again on every resume, so logging in or out elsewhere is picked
        // up when the user returns.
        Application application = (Application) getActivity().getApplication();
        boolean isAnonymousUser = application.getCredentialsManager()
                .isAnonymousUser();

        // The views follow the current login state. Anonymous users get only the logged-out text and
        // no request is sent.
        showLoggedInViews(isAnonymousUser);
        if (!isAnonymousUser) {
            asyncGetServices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both stages are cancelled, since either may still be running when the fragment leaves
        // the screen.
        if (asyncGetServicesRequest != null) {
            asyncGetServicesRequest.cancel();
        }
        if (asyncGetServicesForClientRequest != null) {
            asyncGetServicesForClientRequest.cancel();
        }
        dialogHelper.hideModalProgressDialog();

        // The adapter is null until the first load succeeds; clearing it makes the list start
        // empty until the reload from onResume completes.
        if (getListAdapter() != null) {
            ((ServicesArrayAdapter) getListAdapter()).clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The analytics session started here is ended in onStop, so each start has a matching end.
        FlurryAgent.onStartSession(getActivity(),
                ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());

        // The activity theme is set to FitnessTheme whenever this fragment stops.
        getActivity().setTheme(R.style.FitnessTheme);
    }

    private void showLoggedInViews(boolean isAnonymousUser) {
        loggedOutText.setVisibility(isAnonymousUser ? View.VISIBLE : View.GONE);
        loggedInView
                .setVisibility(!isAnonymousUser ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the first-stage request from whichever booking target is set and runs it with the
     * listener below; the result arrives through that listener, not as a return value.
     */
    protected void asyncGetServices() {
        if (!refreshLayout.isRefreshing()) {
            dialogHelper
                    .showModalProgressDialog(R.string.progress_dialog_loading_message);
        }
        Application application = (Application) getActivity().getApplication();
        CredentialsManager credMgr = application.getCredentialsManager();

        // Gym info may not be loaded yet; the store is then not limited by category.
        GymSettings settings = credMgr.getGymInfo() == null ? null : credMgr.getGymInfo().getSettings();

        // Only the first class is used for filtering, so the list must hold at least one entry;
        // every class in it is assumed to share that filter.
        if (classesToBuy != null) {
            ClassDescription cDesc = classesToBuy.get(0).getClassDescription();

            // Set up a default assumption (can be overriden below):
            boolean classIsEnrollment = false;

            // If we've somehow NOT gotten a class description,
            // then we obviously can't tell if it's an enrollment or not.
            if (cDesc != null) {
                // Get the program of the class description.
                Program cProgram = cDesc.getProgram();

                // A null schedule type leaves the class treated as a regular class; the comparison
                // is exact and case-sensitive.
                String classType = cProgram.getScheduleType();

                if (classType != null) {
                    // Compare schedule type to "Enrollment"
                    classIsEnrollment = "Enrollment".equals(classType);
                }
            }

            // Get the class schedule ID
            int classScheduleId = classesToBuy.get(0).getClassScheduleId();

            // Get the regular class ID
            Integer classID = classesToBuy.get(0).getId();

            // Enrollments are filtered by their class schedule ID and other classes by their class
            // ID; both values come from the first list entry.
            if (classIsEnrollment) {
                // Fetch services filtered by the class schedule.
                asyncGetServicesRequest = new AsyncGetServicesRequest(
                        "GetServices", credMgr, classScheduleId);
            } else {
                // Fetch services filtered by the class.
                asyncGetServicesRequest = new AsyncGetServicesRequest(
                        "GetServices", credMgr, classID);
            }
        } else if (appointmentToBuy != null) {
            // The appointment is passed as a whole object, unlike the other targets, which pass an
            // ID.
            asyncGetServicesRequest = new AsyncGetServicesRequest(
                    "GetServices", credMgr, appointmentToBuy);
        } else if (enrollmentToBuy != null) {
            // An enrollment given directly is filtered by its own ID rather than by a class
            // schedule ID.
            asyncGetServicesRequest = new AsyncGetServicesRequest(
                    "GetServices", credMgr, enrollmentToBuy.getId().intValue());
        } else {
            asyncGetServicesRequest = new AsyncGetServicesRequest(
                    "GetServices", credMgr,
                    settings == null ? null : settings.getServiceCategoriesIdsFilter());
        }

        asyncGetServicesRequest.execute(createGetServicesListener());
    }

    /**
     * First stage of the load. On a successful GetServices response it starts GetServicesForClient
     * for the logged-in client and merges both lists in that request's callback; any failure ends
     * the progress UI.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse> createGetServicesListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse>() {
            @Override
            public void onServerRequestTaskComplete(
                    GetServicesResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetServices response=" + response);
                }
                // The reference is dropped before anything else, so a later onPause does not try
                // to cancel a task that has already finished.
                asyncGetServicesRequest = null;

                // An unsuccessful response ends the load without an error dialog; the connection
                // error dialog is shown only when the task itself fails.
                if (response.isSuccess()) {
                    Application application = (Application) getActivity().getApplication();
                    String clientID = application.getCredentialsManager().getClientId();
                    // The first-stage list is final so the nested callback can use it for the
                    // merge.
                    final List<Service> servicesArray = response.getServices();

                    asyncGetServicesForClientRequest = new AsyncGetServicesForClientRequest(
                            "GetServicesForClient", application
                            .getCredentialsManager(), clientID);

                    asyncGetServicesForClientRequest
                            .execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse>() {

                                @Override
                                public void onServerRequestTaskError(
                                        Exception exception, String taskTag) {
                                    if (LogConstants.DEBUG) {
                                        Log.d(TAG,
                                                "GetServicesForClient error="
                                                        + exception);
                                    }
                                    // Second-stage failure is handled the same way as a
                                    // first-stage failure: dialog hidden, connection error shown,
                                    // swipe spinner stopped.
                                    asyncGetServicesRequest = null;
                                    dialogHelper.hideModalProgressDialog();
                                    dialogHelper.showConnectionErrorDialog();
                                    refreshLayout.setRefreshing(false);
                                }

                                @Override
                                public void onServerRequestTaskComplete(
                                        GetServicesResponse response,
                                        String taskTag) {
                                    // An unsuccessful client response leaves the current adapter
                                    // and list untouched; only the progress UI is closed below.
                                    if (response.isSuccess()) {
                                        final List<Service> userServicesArray = response.getServices();

                                        list = new ArrayList<Service>();

                                        // Keeps only the client's services that GetServices also
                                        // returned, in the client's order, with matching decided
                                        // by Service equality. For example, GetServices giving A,
                                        // B, C and the client list giving B, D produce a list with
                                        // just B. A service listed twice by the client is added
                                        // twice.
                                        for (Service service : userServicesArray) {
                                            if (servicesArray
                                                    .contains(service)) {
                                                // The object from GetServices is kept, found by
                                                // indexOf at its first match, but its type group,
                                                // type group ID, description and category are
                                                // overwritten with the client response's values.
                                                Service newService = servicesArray
                                                        .get(servicesArray
                                                                .indexOf(service));
                                                newService
                                                        .setTypeGroup(service
                                                                .getTypeGroup());
                                                newService
                                                        .setTypeGroupID(service
                                                                .getTypeGroupID());
                                                newService
                                                        .setDescription(service
                                                                .getDescription());
                                                newService
                                                        .setCategoryID(service
                                                                .getCategoryID());

                                                list.add(newService);
                                            }
                                        }

                                        CredentialsManager credentialsManager = ((Application) getActivity()
                                                .getApplication())
                                                .getCredentialsManager();
                                        // Without gym settings the list falls back to alphabetical
                                        // order; Collections.sort is stable, so equal entries keep
                                        // the client order.
                                        GymSettings settings = credentialsManager
                                                .getGymInfo() == null ? null
                                                : credentialsManager.getGymInfo().getSettings();
                                        GetServicesSortOrder order = settings == null ? GetServicesSortOrder.ALPHABETICALLY
                                                : settings.getGetServicesSortOrder();

                                        Collections.sort(list, order.getComparator());

                                        // A new adapter replaces the old one on every successful
                                        // load, which also resets the adapter's own selection
                                        // state.
                                        setListAdapter(new ServicesArrayAdapter(
                                                getActivity(),
                                                credentialsManager, list));
                                    }
                                    // Runs after both success and failure of the client response,
                                    // so the dialog and the swipe spinner never stay open.
                                    dialogHelper
                                            .hideModalProgressDialog();
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                } else {
                    dialogHelper.hideModalProgressDialog();
                    refreshLayout.setRefreshing(false);
                }
            }

            // First-stage failure: shows the connection error and stops both progress indicators.
            @Override
            public void onServerRequestTaskError(Exception exception,
                    String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetServices error=" + exception);
                }
                asyncGetServicesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
                refreshLayout.setRefreshing(false);
            }

        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Counts only positions whose value is true; the sparse array can keep entries for
        // positions that have been unchecked.
        SparseBooleanArray checkedItemPositions = l.getCheckedItemPositions();

        int checkedItemsCount = 0;

        for (int i = 0; i < checkedItemPositions.size(); ++i) {
            if (checkedItemPositions.get(checkedItemPositions.keyAt(i), false)) {
                ++checkedItemsCount;
            }
        }

        // In single-choice mode the adapter's selections are cleared first, so the toggle below
        // leaves at most one item marked.
        if (l.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            ((ServicesArrayAdapter) l.getAdapter())
                    .clearSelections();
        }

        ((ServicesArrayAdapter) l.getAdapter())
                .toggleItemAtPosition(position);

        // The checkout action mode stays open while at least one item is checked and closes when
        // the count drops to zero.
        boolean checkoutItemVisible = checkedItemsCount > 0;

        setCheckoutItemVisible(checkoutItemVisible);
    }

    /**
     * Starts the mode only when none is open and finishes it only when one is, so repeated calls
     * with the same value do nothing.
     */
    private void setCheckoutItemVisible(boolean visible) {
        if (visible && mMode == null) {
            mMode = ((ActionBarActivity) getActivity())
                    .startSupportActionMode(new ActionModeCheckout());
        } else if (!visible && mMode != null) {
            mMode.finish();
            mMode = null;
        }
    }

    /**
     * Collects the checked services in ascending position order, because SparseBooleanArray keeps
     * its keys sorted. It must run before the action mode finishes, since onDestroyActionMode
     * clears the checked positions.
     */
    private void onCheckoutButtonClick() {
        ArrayList<Service> itemList = new ArrayList<Service>();

        SparseBooleanArray checkedItemPositions = getListView()
                .getCheckedItemPositions();

        for (int i = 0; i < checkedItemPositions.size(); ++i) {
            int index = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(index, false)) {
                Service item = (Service) getListView()
                        .getItemAtPosition(index);
                itemList.add(item);
            }
        }

        FragmentActivity parent = getActivity();
        ArrayList<ClassData> classes = null;
        Appointment appointment = null;

        if (classesToBuy != null) {
            // The class list is copied, so the cart receives its own list object rather than this
            // fragment's field.
            classes = new ArrayList<ClassData>(classesToBuy);
        }

        if (appointmentToBuy != null) {
            appointment = appointmentToBuy;
        }

        // Arguments are emptied before navigating away; the fields still hold the target, so saved
        // state keeps it for this fragment.
        emptyToBookArguments();

        ((MainNavigationActivity) parent).addFragmentToStack(
                NavigationActivityHelper.getShoppingCartFragment(itemList,
                        classes, appointment, enrollmentToBuy, isForWaitlist));
    }

    /**
     * Action mode with a single checkout entry; destroying it, by checkout or by its close button,
     * resets all selections.
     */
    private class ActionModeCheckout implements ActionMode.Callback {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The checkout entry is always shown as an action rather than placed in an overflow
            // menu.
            MenuItemCompat.setShowAsAction(
                    menu.add(Menu.NONE, R.id.getclasses_checkout, Menu.NONE,
                            R.string.getclasses_checkout),
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        /**
         * Schedules a background delay, then swaps the icon of the action mode close button on the
         * UI thread. It returns false because the menu itself is not changed here.
         */
        @Override
        public boolean onPrepareActionMode(final ActionMode mode,
                Menu menu) {
            // Replace the icon of the action mode close button
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... none) {
                    // Wait for 100 ms so we're sure the layout is inflated
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void none) {
                    // The framework's close button ID is looked up by name. Nothing is changed when
                    // the ID does not exist (0) or no view in the activity has it.
                    int upId = Resources.getSystem().getIdentifier(
                            "action_mode_close_button", "id", "android");
                    if (upId > 0) {
                        LinearLayout up = (LinearLayout) getActivity()
                                .findViewById(upId);
                        // The loop ends at once when the close button view is missing; each
                        // ImageView child gets a left chevron icon.
                        for (int i = 0; up != null && i < up.getChildCount(); i++) {
                            View child = up.getChildAt(i);
                            if (child != null && child instanceof ImageView) {
                                ImageView icon = (ImageView) child;
                                icon.setImageDrawable(new IconDrawable(
                                        getActivity().getBaseContext(),
                                        Iconify.IconValue.fa_chevron_left)
                                        .colorRes(
                                                R.color.navigationBarItems)
                                        .sizeDp(16));
                                // The right padding comes from the navigation back-button
                                // dimension, and every other side is set to zero.
                                up.setPadding(
                                        0,
                                        0,
                                        (int) getResources()
                                                .getDimension(
                                                        R.dimen.navigation_home_back_padding_right),
                                        0);
                            }
                        }
                    }

                }
            }.execute();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,
                MenuItem item) {
            // Only the checkout entry triggers an action; any other item just closes the mode.
            switch (item.getItemId()) {
            case R.id.getclasses_checkout:
                onCheckoutButtonClick();
                break;
            default:
                break;
            }

            // Finishing the mode runs onDestroyActionMode, which clears the selections after
            // checkout has already read them.
            mode.finish();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Both the list view's checked state and the adapter's own selection markers are
            // cleared, since they are tracked separately.
            getListView().getCheckedItemPositions().clear();

            ((ServicesArrayAdapter) getListAdapter()).clearSelections();

            // Reset here as well as in setCheckoutItemVisible, so a mode closed by its close
            // button lets the next selection start a new one.
            mMode = null;
        }
    }
}
