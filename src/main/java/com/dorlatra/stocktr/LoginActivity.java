package com.dorlatra.stocktr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import signin.SignInService;
import util.json.JSONObject;

/**
 * Signs the user in through the sign-in service: the identity ("type", "uid", "name") becomes both the paper-trading
 * user (DataModel.setUserInfo) and the user whose watchlists sync (setUserInfoMain). The screen then closes while the
 * local lists are uploaded and the user's lists loaded behind it, and the user's paper account opens, which loads it.
 */
public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Sign In");
    }

    public void signIn(View v) {
        EditText txtName = (EditText) findViewById(R.id.txtName);
        SignInService.Identity id = SignInService.signIn(txtName.getText().toString());
        if (id == null) {
            txtName.setError(getString(R.string.error_field_required));
            txtName.requestFocus();
            return;
        }
        // two records: each gains its own server fields (userId, img, member_exp_date)
        DataModel.setUserInfo(user(id));
        DataModel.setUserInfoMain(user(id));
        new Thread() {
            @Override
            public void run() {
                DataModel.upload();
                // the sync shows its own error when the upload failed, and reloads the main screen's list
                if (AppLifecyleListener.instance != null) AppLifecyleListener.instance.reloadList();
            }
        }.start();
        startActivity(new Intent(this, AccountActivity.class));
        finish();
    }

    static JSONObject user(SignInService.Identity id) {
        JSONObject jo = new JSONObject();
        jo.put("type", id.type);
        jo.put("uid", id.uid);
        jo.put("name", id.name);
        return jo;
    }
}
