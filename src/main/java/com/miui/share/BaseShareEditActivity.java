/*
 * Base screen for writing share text. onCreate inflates share_editor, watches the edit field and
 * builds a custom action-bar title. That title holds a cancel button, which finishes the activity,
 * and a publish button. Subclasses attach the publish action with setShareClickListener, prefill
 * or read the text with setShareText and getShareText, fill the endnote, and may override
 * getTitleText. After each text change the watcher enables publishing only if the field is
 * non-empty.
 */
package com.miui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import miui.app.ActionBar;
import miui.app.Activity;

public abstract class BaseShareEditActivity extends Activity {

    private EditText mShareEditText;
    private TextView mEndnoteTextView;
    private ActionBar mActionBar;
    private Button mPublishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_editor);

        mShareEditText = (EditText)findViewById(android.R.id.edit);
        mShareEditText.addTextChangedListener(mShareEditTextWatcher);

        mEndnoteTextView = (TextView) findViewById(R.id.endnote);

        // initTitle assigns mPublishButton, so it must run before setShareClickListener or the
        // text watcher touch that button.
        initTitle(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilding the title inflates a new custom view with a new publish button. A click
        // listener set before this stays on the old button, so it has to be set again.
        initTitle(true);
    }

    protected void initTitle(boolean isNewIntent) {
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.edit_mode_title);

        View titleView = mActionBar.getCustomView();

        Button cancel = (Button)titleView.findViewById(android.R.id.button1);
        cancel.setText(getString(android.R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reassigned on each initTitle call, so it always refers to the button in the current
        // custom view.
        mPublishButton = (Button)titleView.findViewById(android.R.id.button2);
        mPublishButton.setText(getString(R.string.miuishare_publish));

        TextView tv = (TextView)titleView.findViewById(android.R.id.title);
        tv.setSingleLine(true);
        tv.setText(getTitleText());
    }

    protected void setShareClickListener(View.OnClickListener listener){
        mPublishButton.setOnClickListener(listener);
    }

    protected String getShareText() {
        return mShareEditText.getText().toString();
    }

    protected void setShareText(String s) {
        mShareEditText.setText(s);
    }

    protected String getTitleText() {
        return getString(R.string.miuishare_share_editor_title);
    }

    protected void setEndnoteText(String s) {
        mEndnoteTextView.setText(s);
    }

    private TextWatcher mShareEditTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // TextUtils.isEmpty counts null or zero-length text as empty, so text made only of
            // spaces still enables publishing.
            mPublishButton.setEnabled(!TextUtils.isEmpty(s));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
