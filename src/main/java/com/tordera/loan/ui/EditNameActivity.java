/*
 * Lets the user edit a nickname passed in as the nickName extra and submit it through a
 * NameEditModel callback. initViews fills the field in advance and builds the presenter.
 * setListeners then ties the save button's visibility to the field's contents and, on click, sends
 * the trimmed text together with the spinner view. setListeners must run after initTitle and
 * initViews, because it reads saveButton, nameEdit and presenter.
 */
package com.tordera.loan.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.ui.contract.EditNameCallback;
import com.tordera.loan.ui.model.NameEditModel;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.util.DensityUtil;

public class EditNameActivity extends BaseActivity{
    private EditText nameEdit;
    private View spinner;
    private TextView saveButton;
    private EditNameCallback presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View top = findViewById(R.id.theme_top);
            top.setVisibility(View.GONE);
            RelativeLayout rl = findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            rl.setLayoutParams(lp);
        }
        initTitle();
        initViews();
        setListeners();
    }

    private void initTitle() {
        saveButton = findViewById(R.id.theme_save);
        TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.editNickName));
        LinearLayout theme_back = findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        // The text watcher is added only later, in setListeners, so setting this name does not
        // touch the save button; the button keeps its layout visibility until the first edit.
        String name = getIntent().getStringExtra("nickName");
        nameEdit = findViewById(R.id.editName_edit);
        spinner = findViewById(R.id.eidtName_spin_kit);
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
        }
        presenter = new NameEditModel(this).asCallback();
    }

    private void setListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility checks the untrimmed text while the click handler trims it: a field
                // holding three spaces shows the button, but tapping it submits nothing.
                if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                    saveButton.setVisibility(View.VISIBLE);
                }  else {
                    saveButton.setVisibility(View.GONE);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = nameEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(inputText)) {
                    // The presenter receives the spinner view along with the name, and the spinner
                    // is made visible only after onSubmit returns.
                    presenter.onSubmit(spinner, inputText);
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void setupViews() {

    }
}
