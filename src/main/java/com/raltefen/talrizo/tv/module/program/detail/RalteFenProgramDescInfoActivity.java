/*
 * Shows a program's title and description, both taken from the launching intent's extras, and
 * closes the screen when the description is missing or empty. onInitData does no work because
 * everything comes from those extras.
 */
package com.raltefen.talrizo.tv.module.program.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.BaseActivityTV;

public class RalteFenProgramDescInfoActivity extends BaseActivityTV {
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_program_desc_info);
        String programTitle = getIntent().getStringExtra("KEY_S_PROGRAM_TITLE");
        String programInfo = getIntent().getStringExtra("KEY_S_PROGRAM_DESC");
        // finish() only asks for the screen to close and does not return, so the two views below
        // are still filled with whatever the extras held.
        if (TextUtils.isEmpty(programInfo)) {
            finish();
        }
        TextView nameView = findViewById(R.id.program_name);
        nameView.setText(programTitle);
        TextView infoView = findViewById(R.id.program_info);
        infoView.setText(programInfo);
    }

    @Override
    protected void onInitData(BaseFragment fragment) {
    }

}
