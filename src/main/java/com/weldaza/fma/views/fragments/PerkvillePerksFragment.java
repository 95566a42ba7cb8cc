/*
 * Shows a list of Perkville perks: perks of type REDEEM in PerkSortOrder.POINT_ASC order, then
 * EARN perks in POINT_DESC order. The list is filled from perks passed in the arguments when the
 * view is built, and again from the server each time the user swipes to refresh. Both paths end in
 * processPerks, which sorts, filters and splits the perks and installs a new adapter. fetchPerks
 * keeps its running request in a field so onDestroyView can cancel it, and both of its callbacks
 * turn the refresh indicator off.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.perkville.AsyncGetPerksRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Perkville Perks display
 */
public class PerkvillePerksFragment
        extends ListFragment
{
    /**
     * Passed as the tag of each perks request.
     */
    private static final String TAG = PerkvillePerksFragment.class.getSimpleName();

    private DialogHelper dialogHelper;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Bundle key for a Serializable ArrayList of Perk read in onCreateView; without it no adapter
     * is set until a refresh succeeds.
     */
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";

    /**
     * The latest perks request; each refresh replaces it, and onDestroyView cancels and clears it.
     */
    private AsyncGetPerksRequest asyncGetPerksRequest;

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
        View v = inflater.inflate(R.layout.fragment_perkville_perks, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction);
        // Each swipe starts a server fetch whose result replaces the whole list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                fetchPerks();
            }
        });

        // android.R.id.empty is the view ListFragment shows while the list has no items; here it
        // gets a large icon drawn above its text.
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);

        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_PERKS))
        {
            // The unchecked cast relies on the caller storing an ArrayList of Perk under this key.
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            processPerks(perks);
        }
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A refresh still running would fill a list that is gone, so it is dropped with the view.
        if (asyncGetPerksRequest != null)
        {
            asyncGetPerksRequest.cancel();
            asyncGetPerksRequest = null;
        }
    }

    /**
     * Rebuilds the list from scratch: sorts the input, drops filtered perks, splits the rest by
     * type and sets a new adapter, so each call replaces the old list instead of merging with it.
     */
    private void processPerks(List<Perk> perks)
    {
        List<Perk> earn = new ArrayList<>();
        List<Perk> redeem = new ArrayList<>();

        // Sorting before the split matters: perks are appended in iteration order, so earn
        // inherits this POINT_DESC order and only redeem is sorted again.
        Collections.sort(perks, PerkSortOrder.POINT_DESC.getComparator());
        Iterator<Perk> iterator = perks.iterator();
        while (iterator.hasNext())
        {
            Perk perk = iterator.next();
            // Perks for which filterValues returns true are removed from the caller's list itself;
            // perks of a type other than EARN or REDEEM are left out of the display but stay in
            // the list.
            if (PerkFilters.filterValues(perk))
            {
                iterator.remove();
            }
            else if (PerkFilters.filterByType(perk, "EARN"))
            {
                earn.add(perk);
            }
            else if (PerkFilters.filterByType(perk, "REDEEM"))
            {
                redeem.add(perk);
            }
        }

        // Redeem perks are re-sorted to POINT_ASC and added to the adapter before the earn perks,
        // so they appear at the top.
        Collections.sort(redeem, PerkSortOrder.POINT_ASC.getComparator());
        PerksArrayAdapter adapter = new PerksArrayAdapter(getActivity(), null);
        adapter.addAllItems(redeem);
        adapter.addAllItems(earn);
        setListAdapter(adapter);
    }

    private void fetchPerks()
    {
        // Also set when the fetch comes from a swipe, so the indicator shows until a callback
        // clears it.
        refreshLayout.setRefreshing(true);

        CredentialsManager credentialsManager =
                ((com.weldaza.fma.Application) getActivity()
                        .getApplication()).getCredentialsManager();

        GymSettings settings = null;

        if (credentialsManager.getGymInfo() != null)
        {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // Concatenation turns the business ID into a String whatever its type; with no gym info or
        // settings it is empty and the username and password are null.
        String businessId = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        String username = settings != null ? settings.getPerkvilleUsername() : null;
        String password = settings != null ? settings.getPerkvillePassword() : null;
        // Stored in the field so onDestroyView can cancel it while it is still running.
        asyncGetPerksRequest = new AsyncGetPerksRequest(TAG,
                businessId,
                username,
                password);
        asyncGetPerksRequest.execute(
                new AsyncServerRequestTask.ServerRequestTaskListener<PKVGetPerksResponse>()
                {
                    @Override
                    public void onServerRequestTaskComplete(PKVGetPerksResponse response, String taskTag)
                    {
                        // A response that is not a success leaves the current list as it is, with
                        // no message.
                        if (response.isSuccess())
                        {

                            processPerks(response.getPerks());
                        }
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onServerRequestTaskError(Exception exception, String taskTag)
                    {
                        // Both outcomes stop the refresh indicator, so a failed fetch does not
                        // leave it spinning.
                        dialogHelper.showErrorDialog(exception);
                        refreshLayout.setRefreshing(false);
                    }
                }
        );

    }
}
