/*
 * Builds an alert dialog that confirms redeeming a perk voucher, showing the perk title, its cost
 * as negative points and the balance that would remain afterwards. newInstance puts the title, the
 * user entity and the perk into the arguments and keeps the click listener in a field.
 * onCreateDialog reads the perk and entity back, picks an "enough" or "not enough" message from
 * the remaining balance, and wires the stored listener to the confirm button. The cancel button
 * has no listener and only closes the dialog.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.ColorHelper;

/**
 * Dialog fragment to confirm redeeming a perk voucher. Use {@link
 * VoucherConfirmationFragmentDialog#newInstance(int, PKVEntity, Perk, DialogInterface.OnClickListener)}
 * to create a dialog to display.
 */
public class VoucherConfirmationFragmentDialog extends DialogFragment {
    /**
     * Keys for the arguments bundle, shared by newInstance and onCreateDialog.
     */
    private static final String TITLE = "title";
    private static final String PERK = "perk";
    private static final String ENTITY = "entity";

    /**
     * Handed to the confirm button as its click handler.
     */
    private DialogInterface.OnClickListener onClickListener;

    public static VoucherConfirmationFragmentDialog newInstance(int title,
                                                                PKVEntity userEntity,
                                                                Perk item,
                                                                DialogInterface.OnClickListener listener) {
        VoucherConfirmationFragmentDialog frag = new VoucherConfirmationFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putSerializable(ENTITY, userEntity);
        args.putSerializable(PERK, item);
        frag.setArguments(args);
        frag.onClickListener = listener;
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
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources res = getActivity().getResources();
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getView() serves only as the parent for layout parameters; attachToRoot is false, so the
        // inflated view is not added to it.
        View confirmationView = inflater.inflate(R.layout
                .pkv_voucher_confirmation_dialog, (ViewGroup) getView(), false);

        Perk perk = (Perk) args.getSerializable(PERK);
        PKVEntity userEntity = (PKVEntity) args.getSerializable(ENTITY);
        // A balance of 100 and a perk costing 120 give -20, which picks the "not enough" message
        // and a red balance. A balance of 120 gives 0, which still counts as enough.
        int remainingBalance = userEntity.getBalance() - perk.getPoints();

        int messageResourceID;
        if (remainingBalance >= 0) {
            messageResourceID = R.string.pkv_voucher_message_enough;
        } else {
            messageResourceID = R.string.pkv_voucher_message_not_enough;
        }

        TextView messageView = (TextView) confirmationView.findViewById(R.id.message);
        TextView perkTitleView = (TextView) confirmationView.findViewById(R.id.pkv_redeem_title);
        TextView perkPointsView = (TextView) confirmationView.findViewById(R.id
                .pkv_redeem_perk_point);
        TextView balanceView = (TextView) confirmationView.findViewById(R.id
                .pkv_redeem_remaining_balance);

        messageView.setText(messageResourceID);
        messageView.setTextColor(ColorHelper.adjustAlpha(res.getColor(R.color.menuPrimaryText), .8f));
        perkTitleView.setText(perk.getTitle());
        // The cost is negated for display, so a 30-point perk is shown as "-30" inside the points
        // format string.
        perkPointsView.setText(res.getString(R.string.pkv_perks_pts, String.valueOf(-perk.getPoints())));
        balanceView.setText(res.getString(R.string.pkv_perks_pts, String.valueOf(remainingBalance)));
        balanceView.setTextColor(remainingBalance < 0 ? Color.RED :
                res.getColor(R.color.menuPrimaryText));

        // The negative button gets a null listener, so pressing it only dismisses the dialog.
        builder.setTitle(args.getInt(TITLE))
                .setPositiveButton(R.string.confirm, onClickListener)
                .setNegativeButton(R.string.cancel, null)
                .setView(confirmationView);
        return builder.create();
    }
}
