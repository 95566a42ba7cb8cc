/*
 * Binds an EditText to a FieldInfo: the stored value is shown first, and every later edit writes
 * the whole current text back.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.FieldInfo;

/**
 * A labelled text field of the create-account form. What is typed goes straight into the field's
 * value holder.
 */
public class CreateAccountFieldText extends LinearLayout {

    public CreateAccountFieldText(Context context, int label, int inputType, final FieldInfo info) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.create_account_field_text, this);
        ((TextView) findViewById(R.id.label)).setText(label);
        EditText widget = (EditText) findViewById(R.id.widget);
        widget.setInputType(inputType);
        // Set before the watcher is added, so filling in the starting value does not trigger a
        // write-back.
        widget.setText(info.getValue());
        widget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A cleared field stores an empty string, never null.
                info.setValue(s.toString());
            }
        });
    }
}
