/*
 * Shows the personal data of the logged-in member, read from the local member store, and the
 * stored phone. The name row opens YourRespectfulNameActivity. The fields are filled in onStart
 * rather than onCreate, so a name changed there shows as soon as the user comes back.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;

/**
 * Shows the stored member's name, gender and phone; the name row opens the name editor.
 */
public class ThePersonalDataActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_the_personal_data);
        AppManager.getAppManager().addActivity(this);
        findViewById(R.id.edit_the_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ThePersonalDataActivity.this, YourRespectfulNameActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looks up the member by the stored memberID, with 0 when none is stored. When no member
        // is found, the name and gender keep their layout text.
        Member member = new MemberEntityMananger(this).findOne(getMyPreferences().getLong("memberID", 0));
        if (member != null) {
            ((TextView) findViewById(R.id.personal_name)).setText("null".equals(member.memberName) ? "" : member.memberName);
            ((TextView) findViewById(R.id.personal_gender)).setText("null".equals(member.memberGender) ? "" : member.memberGender);
        }
        ((TextView) findViewById(R.id.personal_date_phone)).setText(getMyPreferences().getString("phone", ""));
    }

    public void backAction(View view) {
        finish();
    }
}
