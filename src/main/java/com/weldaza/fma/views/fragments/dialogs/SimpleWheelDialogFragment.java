/*
 * Shows a titled dialog with a wheel of strings and, when OK is pressed, reports the selected
 * string and its index to a listener. newInstance stores the title and the items in the fragment
 * arguments and keeps the listener in a field. onCreate reads the items back from the arguments,
 * and onCreateView builds the wheel from them, so the items must be set before the view is built.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.util.FMAButtonHelper;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SimpleWheelDialogFragment extends DialogFragment {
    
    /**
     * Receives the wheel itself, the string at the selected position, and that position in the
     * item array.
     */
    public interface OnSimpleValueWheelChangedListener {
        void onSingleValueChanged(WheelView wheel, String newValue, int newValueIndex);
    }

    private String[] items;
    private OnSimpleValueWheelChangedListener valueChangeListener;

    public static SimpleWheelDialogFragment newInstance(int title, 
                                                        List<String> itemsList,
                                                        OnSimpleValueWheelChangedListener valueChangeListener) {
        SimpleWheelDialogFragment frag = new SimpleWheelDialogFragment();
        Bundle args = new Bundle();
        // The listener is kept in a field, while the title and items go into the arguments bundle.
        frag.valueChangeListener = valueChangeListener;
        args.putInt("title", title);
        // The array is sized to the list so toArray fills it in place; a String array is
        // Serializable, so it can be stored in the bundle.
        String[] items = new String[itemsList.size()];
        items = itemsList.toArray(items);
        args.putSerializable("items", items);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            items = (String[]) args.getSerializable("items");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The title argument is a string resource ID, so setTitle(int) resolves it.
        getDialog().setTitle(args.getInt("title"));
        View v = inflater.inflate(R.layout.single_week_picker, container, false);
        final WheelView itemsWheel = (WheelView) v.findViewById(R.id.wheel);
        itemsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), items));
        Button ok = (Button) v.findViewById(R.id.ok);
        FMAButtonHelper.setButtonBackgroundColor(ok, 
                                                 getResources().getColor(R.color.successAction));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, pressing OK does nothing and the dialog stays open.
                if (valueChangeListener != null) {
                    // The adapter was built from the same items array, so wheel position 2 maps to
                    // items[2].
                    int position = itemsWheel.getCurrentItem();
                    valueChangeListener.onSingleValueChanged(itemsWheel, items[position], position);
                    dismiss();
                }
            }
        });  
        return v;
    }

}
