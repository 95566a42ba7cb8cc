/*
 * Lets the user pick one redeemable perk and spend points on it. The perks and the user's
 * PKVEntity arrive in the arguments; only perks of type REDEEM are listed, in POINT_ASC order. The
 * redeem button stays disabled until the list reports a checked row, a click then opens a
 * confirmation dialog, and only that dialog's positive button sends the redeem request. On success
 * an alert is shown and, once it is dismissed, this screen is popped and the vouchers screen
 * pushed; failures show an error dialog.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.perkville.AsyncPerkvilleRedeemPointsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.VoucherConfirmationFragmentDialog;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvilleRedeemFragment
        extends ListFragment
{

    /**
     * Both keys use the PerkvillePerksFragment prefix, and ARGS_PERKS has the same value as
     * PerkvillePerksFragment.ARGS_PERKS, so one Bundle entry can feed either fragment.
     */
    public static final String ARGS_PKV_ENTITY = "PerkvillePerksFragment.ARGS_PKV_ENTITY";
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";
    private static final String TAG = PerkvilleRedeemFragment.class.getSimpleName();
    private DialogHelper dialogHelper;
    /**
     * Disabled when created and enabled by onListItemClick only while a row is checked.
     */
    private Button redeemPoints;
    /**
     * Set only from the arguments and handed to the confirmation dialog; stays null when either
     * argument is missing.
     */
    private PKVEntity userEntity;
    /**
     * The latest redeem request, replaced on each confirmed redemption.
     */
    private AsyncPerkvilleRedeemPointsRequest asyncPerkvilleRedeemPointsRequest;

    @Override
    public void onStart()
    {
        super.onStart();
        // The analytics session is opened here and closed in onStop, so it spans only the time the
        // fragment is started.
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);
        Bundle args = getArguments();
        // Both keys must be present; with either one missing, no adapter is set and userEntity
        // stays null.
        if (args != null && args.containsKey(ARGS_PERKS) && args.containsKey(ARGS_PKV_ENTITY))
        {
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            processPerks(perks);
            userEntity = (PKVEntity) args.getSerializable(ARGS_PKV_ENTITY);
        }

        int successColor = getResources().getColor(R.color.successAction);
        redeemPoints = (Button) v.findViewById(R.id.pkv_redeem_points);
        FMAButtonHelper.setButtonBackgroundColor(redeemPoints, successColor);
        redeemPoints.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is enabled only after onListItemClick saw a checked row, so this
                // index is expected to point at a listed perk.
                int checkedItemIndex = getListView().getCheckedItemPosition();
                Perk perk = (Perk) getListView().getItemAtPosition(checkedItemIndex);
                displayConfirmationDialog(perk);
            }
        });
        redeemPoints.setEnabled(false);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Unlike the perks screen, filterValues is not applied and nothing is removed from the passed
     * list; REDEEM perks are copied into a new list, and only that copy is sorted.
     */
    private void processPerks(List<Perk> perks)
    {
        List<Perk> redeem = new ArrayList<>();

        Iterator<Perk> iterator = perks.iterator();
        while (iterator.hasNext())
        {
            Perk perk = iterator.next();
            if (PerkFilters.filterByType(perk, "REDEEM"))
            {
                redeem.add(perk);
            }
        }

        Collections.sort(redeem, PerkSortOrder.POINT_ASC.getComparator());
        PerksArrayAdapter adapter = new PerksArrayAdapter(getActivity(), null);
        adapter.addAllItems(redeem);
        setListAdapter(adapter);
    }

    /**
     * Sends the redemption for the confirmed perk, using the client's email, a combined site and
     * location ID and the gym's Perkville settings, then reports the outcome in a dialog. It reads
     * the client and gym credentials without null checks, so both must be set before a perk can be
     * redeemed.
     */
    private void redeemPoints(Perk perk)
    {
        // The modal progress dialog blocks input until a callback hides it, and both callbacks
        // hide it before showing anything else.
        dialogHelper.showModalProgressDialog();
        CredentialsManager credentialsManager = ((com.weldaza.fma.Application) getActivity()
                .getApplication()).getCredentialsManager();
        GymSettings settings = null;

        if (credentialsManager.getGymInfo() != null)
        {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        String email = credentialsManager.getClient().getEmail();
        // The site ID is followed directly by the location ID with no separator: site 12 and
        // location 3 give "123".
        String locationID = String.format("%1$s%2$s", credentialsManager.getGymCredentials()
                .getSiteid(), credentialsManager.getGymCredentials().getLocationid());
        String perkID = String.valueOf(perk.getId());
        // The same derivation as on the perks screen: with no gym info or settings the business ID
        // is empty and the username and password are null.
        String businessId = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        String username = settings != null ? settings.getPerkvilleUsername() : null;
        String password = settings != null ? settings.getPerkvillePassword() : null;

        asyncPerkvilleRedeemPointsRequest = new AsyncPerkvilleRedeemPointsRequest(TAG,
                email,
                perkID,
                locationID,
                businessId,
                username,
                password);

        asyncPerkvilleRedeemPointsRequest.execute(
                new AsyncServerRequestTask.ServerRequestTaskListener<PKVRedeemPointsResponse>()
                {
                    @Override
                    public void onServerRequestTaskComplete(PKVRedeemPointsResponse response, String taskTag)
                    {
                        // Hidden before either dialog is shown, so the result dialog is never
                        // covered by the progress dialog.
                        dialogHelper.hideModalProgressDialog();
                        if (response.isSuccess())
                        {

                            dialogHelper.showAlertDialog(R.string.dialog_success_title,
                                    R.string.pkv_voucher_created,
                                    new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            // Runs only after the success alert is dismissed;
                                            // popping first means the vouchers screen takes this
                                            // screen's place instead of being stacked on top of
                                            // it.
                                            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                                            activity.popFragmentStack();
                                            activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleVouchersFragment());
                                        }
                                    });

                        }
                        else
                        {
                            // Only the first error is shown. Without one, the error dialog shows
                            // its generic message.
                            PKVErrorCode error = response.getErrors() != null && response.getErrors().size() > 0
                                    ? response.getErrors().get(0) : new PKVErrorCode();
                            String message = error.getMessage();
                            // The not-enough-points code gets the app's own text in place of the
                            // server message.
                            if (error.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError)
                            {
                                message = getString(R.string.pkv_voucher_message_not_enough);
                            }
                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title),
                                    new Throwable(message));
                        }
                    }

                    @Override
                    public void onServerRequestTaskError(Exception exception, String taskTag)
                    {
                        // Transport or parsing failures show the exception itself rather than a
                        // server error code.
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(exception);
                    }
                }
        );
    }

    /**
     * Keeps the redeem button in step with the list: it is enabled only while a row is checked,
     * which the button's click handler depends on.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        int checkedItemIndex = l.getCheckedItemPosition();
        redeemPoints.setEnabled(checkedItemIndex != ListView.INVALID_POSITION);
    }

    /**
     * Opens the confirmation dialog with the user entity and the chosen perk; the perk is final so
     * the listener can capture it and pass it to redeemPoints.
     */
    private void displayConfirmationDialog(final Perk selectedPerk)
    {
        DialogFragment confirmationDialog =
                VoucherConfirmationFragmentDialog.newInstance(R.string.pkv_redeem_points,
                        userEntity,
                        selectedPerk,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button redeems; any other button sends no
                                // request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        redeemPoints(selectedPerk);
                                        break;
                                }
                            }
                        });

        DialogHelper.showFragmentDialog(getActivity(), confirmationDialog);
    }

}
