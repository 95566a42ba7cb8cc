/*
 * Builds a multi-choice AlertDialog whose check state lives in the selection array. newInstance
 * copies the caller's checks, each tick writes one entry, and OK hands a copy to the listener.
 * Cancel and dismissal call nothing, so the caller only hears of an OK. Only the title goes into
 * the arguments bundle; items, selection and listener are plain fields.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A list of strings with a check box each. OK hands the items and their check marks to the
 * listener.
 */
public class MultipleStringItemsFragmentDialog extends DialogFragment {

    public interface OnMultipleStringItemsFragmentDialogListener {
        void onPositiveClickFragmentDialog(String[] items, boolean[] selection);
    }

    private OnMultipleStringItemsFragmentDialogListener listener;
    private String[] items;
    private boolean[] selection;

    public static MultipleStringItemsFragmentDialog newInstance(int title, String[] items, boolean[] checked,
            OnMultipleStringItemsFragmentDialogListener listener) {
        MultipleStringItemsFragmentDialog frag = new MultipleStringItemsFragmentDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        frag.items = items;
        // The clone keeps ticks from changing the caller's array. When no checks are given, items
        // must be non-null and every box starts clear; for example, three items give {false,
        // false, false}.
        frag.selection = checked != null ? checked.clone() : new boolean[items.length];
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMultiChoiceItems(items, selection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes items, so selection must be exactly as long as items.
                        selection[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // A copy is passed so the listener may keep the array while later
                            // ticks change this one.
                            listener.onPositiveClickFragmentDialog(items, selection.clone());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
