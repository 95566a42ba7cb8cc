/*
 * Shows a single text field, pre-filled from the arguments, and passes the edited text back when
 * OK is pressed. newInstance puts the title and starting text in the arguments bundle and keeps
 * the listener in a field. onCreateView reads those arguments into the dialog title and editor.
 * setInputText rewrites the stored "text" argument, so the new value reaches the editor only the
 * next time the view is created.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldaza.fma.R;
import com.weldaza.fma.util.FMAButtonHelper;

/**
 * Dialog that shows one edit text inside
 *
 */
public class EditTextFragmentDialog extends DialogFragment {
    private EditText mEditText;
    private Button mButton;

    /**
     * Held only in a field, not in the arguments bundle, so an instance rebuilt by the framework
     * has no listener and OK then just closes the dialog.
     */
    private EditTextFragmentDialogListener valueChangeListener;

    public static EditTextFragmentDialog newInstance(int title, String text,
            EditTextFragmentDialogListener lsnr) {
        EditTextFragmentDialog frag = new EditTextFragmentDialog();
        Bundle args = new Bundle();
        frag.valueChangeListener = lsnr;
        args.putInt("title", title);
        args.putString("text", text);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.dialog_edit_text, container);
        mEditText = (EditText) view.findViewById(R.id.editor);
        mButton = (Button) view.findViewById(R.id.ok);

        // Arguments exist only when the dialog was made through newInstance; otherwise the title
        // and text stay at their layout defaults.
        if (args != null) {
            getDialog().setTitle(args.getInt("title"));
            String text = args.getString("text");
            mEditText.setText(text);
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valueChangeListener != null) {
                    valueChangeListener.onFinishEditTextFragmentDialog(mEditText.getText().toString());
                }

                // The dialog closes on OK whether or not a listener was set.
                dismiss();
            }
        });
        FMAButtonHelper.setButtonBackgroundColor(mButton, getResources().getColor(R.color.successAction));

        return view;
    }

    public void setInputText(String inputText) {
        // Requires arguments to have been set, as newInstance does; getArguments returns null on
        // an instance built without them.
        final Bundle args = getArguments();
        args.putString("text", inputText);
    }

    public interface EditTextFragmentDialogListener {
        void onFinishEditTextFragmentDialog(String text);
    }

}
