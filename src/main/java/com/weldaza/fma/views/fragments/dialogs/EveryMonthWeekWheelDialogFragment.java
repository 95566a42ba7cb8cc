/*
 * Lets the user pick a repeat interval on two wheels: one lists the kinds from the every_types
 * array, the other the amounts from every_amount. onCreate loads both arrays so they exist before
 * onCreateView builds the wheel adapters. Each wheel's change listener only records the selected
 * index; the OK button turns the two indices back into strings and hands them to the listener with
 * the types wheel.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.util.FMAButtonHelper;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 *
 * Dialog that shows a every weeks|months and the number of these wheelPicker
 *
 */
public class EveryMonthWeekWheelDialogFragment extends DialogFragment {
    /**
     * Listener that will send the new value back
     *
     */
    public static interface OnEveryMonthWeekValueWheelChangedListener {
        /**
         * kind is the chosen every_types entry, value the chosen every_amount entry, and wheel is
         * always the types wheel.
         */
        void onSingleValueChanged(WheelView wheel, String kind, String value);
    }

    /**
     * Both positions stay 0 until their wheel changes, so pressing OK without touching a wheel
     * reports the first entry of that array.
     */
    private int positionValue;
    private int positionKind;
    private String[] everyAmountItems;
    private String[] everyTypeItems;
    private OnEveryMonthWeekValueWheelChangedListener valueChangeListener;

    public static EveryMonthWeekWheelDialogFragment newInstance(int title, OnEveryMonthWeekValueWheelChangedListener lsnr) {
        EveryMonthWeekWheelDialogFragment frag = new EveryMonthWeekWheelDialogFragment();
        Bundle args = new Bundle();
        frag.valueChangeListener = lsnr;
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        everyTypeItems = res.getStringArray(R.array.every_types);
        everyAmountItems = res.getStringArray(R.array.every_amount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.every_month_week_picker, container, false);
        // Declared final because the OK click handler passes this wheel to the listener.
        final WheelView typesWheel = (WheelView) v.findViewById(R.id.wheel);
        typesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), everyTypeItems));

        typesWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                positionKind = newValue;
            }
        });

        WheelView valuesWheel = (WheelView) v.findViewById(R.id.wheel2);
        valuesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), everyAmountItems));
        valuesWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                positionValue = newValue;
            }
        });

        Bundle args = getArguments();
        // Assumes arguments were set through newInstance; without them getArguments is null and
        // this line throws.
        getDialog().setTitle(args.getInt("title"));

        Button ok = (Button) v.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK neither reports nor dismisses, so the dialog stays open.
                if (valueChangeListener != null) {
                    valueChangeListener.onSingleValueChanged(typesWheel,
                            everyTypeItems[positionKind],
                            everyAmountItems[positionValue]);
                    dismiss();
                }
            }
        });

        FMAButtonHelper.setButtonBackgroundColor(ok, getResources().getColor(R.color.successAction));

        return v;
    }
}
