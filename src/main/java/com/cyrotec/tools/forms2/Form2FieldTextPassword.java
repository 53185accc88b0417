/*
 * Edits a password string in a masked text box next to an icon that switches masking on and off.
 * inflateView sets the text, the password input type and the initial masking chosen by the visible
 * flag, and commits on every focus change. The icon's tag names the icon now shown; each tap swaps
 * the tag, the image and the masking together, so the three stay in step. commitView copies the
 * text into the value.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

public class Form2FieldTextPassword extends Form2FieldBase implements Form2Field {
    private EditText mEdit;
    private ImageView mImageView;
    /**
     * Chooses the masking at start: true shows the characters, false hides them.
     */
    private boolean mVisiblePassword;

    public Form2FieldTextPassword(final Context context, String name, String label, String value, Boolean visible_password) {
        // A null value is stored as an empty string, so setText below always gets a string.
        super(context, name, label, (value == null)?"":value);
        mVisiblePassword = visible_password;
        inflateView();
    }

    public Form2FieldTextPassword(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_password, this, false);
        setField(container);
        mEdit = (EditText) container.findViewById(R.id.edit);
        mImageView = (ImageView) container.findViewById(R.id.imageView);
        mEdit.setText((String) getValue());
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEdit.setSingleLine(true);
        mEdit.setVisibility(View.VISIBLE);
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                commitView();
            }
        });
        // Applied after the input type so this choice, not the password input type alone, decides
        // the first display.
        mEdit.setTransformationMethod(mVisiblePassword ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Moves the cursor to the end of the text.
        mEdit.setSelection(mEdit.getText().length());
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the name of the icon currently shown; toggle icon and masking together
                String drawableId = (String) mImageView.getTag();
                // The tag must already hold one of the two icon names before the first tap; any
                // name other than the off name is treated as the visible-icon state.
                mImageView.setTag((drawableId.equals("ic_action_visibility_off")) ? "ic_action_visibility" : "ic_action_visibility_off");
                mImageView.setImageResource((drawableId.equals("ic_action_visibility_off"))?R.drawable.ic_action_visibility:R.drawable.ic_action_visibility_off);
                // Tapping while the off icon is shown reveals the text; otherwise the text is
                // masked again.
                mEdit.setTransformationMethod((drawableId.equals("ic_action_visibility_off")) ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Keeps the cursor at the end after the display switches.
                mEdit.setSelection(mEdit.getText().length());
            }
        });
    }

    @Override
    public void commitView() {
        setValue(mEdit.getText().toString());
    }

    @Override
    public String getJsonValue() {
        // Serialised as a JSON string in clear text, whatever the masking state.
        return new Gson().toJson((String) getValue());
    }
}
