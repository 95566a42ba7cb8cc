/*
 * Builds an alert dialog whose body is an expandable list of the recurring classes passed in.
 * newInstance stores the title and the ClassData list as a Serializable in the arguments bundle,
 * so they survive re-creation, while the OK click listener is kept only in a field. onCreateDialog
 * reads the list back, adapts it with ClassMessagesExpandableArrayAdapter and puts the list view
 * into an AlertDialog with a single positive button.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableLayout;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.views.fragments.adapters.ClassMessagesExpandableArrayAdapter;

import java.util.ArrayList;

/**
 *
 * Dialog that shows the recurring classes in an expandable list
 *
 */
public class RecurringClassesFragmentDialog extends DialogFragment {

    private DialogInterface.OnClickListener onClickListener;

    public static RecurringClassesFragmentDialog newInstance(int title, ArrayList<ClassData> items,
            DialogInterface.OnClickListener lsnr) {
        RecurringClassesFragmentDialog frag = new RecurringClassesFragmentDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("items", items);
        frag.setArguments(args);
        frag.onClickListener = lsnr;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Relies on newInstance having stored an ArrayList of ClassData under "items"; the cast is
        // unchecked.
        ArrayList<ClassData> items = (ArrayList<ClassData>) args.getSerializable("items");
        ExpandableListView listView = new ExpandableListView(getActivity());
        // Passing null removes the default expand and collapse arrow from each group row.
        listView.setGroupIndicator(null);
        // MATCH_PARENT in both directions makes the list fill the dialog's custom view area.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        ExpandableListAdapter adapter =
                new ClassMessagesExpandableArrayAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        // If the listener is null, the OK button still shows and simply closes the dialog, as
        // AlertDialog does for a button with no listener.
        builder.setTitle(args.getInt("title"))
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setView(listView);

        return builder.create();
    }
}
