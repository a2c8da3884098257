package com.dorlatra.stocktr;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.TradeIt;

import java.util.ArrayList;
import java.util.List;

import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Links a broker account with the broker's user id and password. Started with "brokerName" and
 * "brokerLabel" for one broker, or with neither to pick one from the broker list. The link is
 * stored as BrokerListActivity stores an OAuth link: name, userId and userToken under the name.
 */
public class AccountLinkActivity extends BaseActivity {
    private String broker;
    TradeIt trader = new TradeIt(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_link);
        broker = getIntent().getStringExtra("brokerName");
        String label = getIntent().getStringExtra("brokerLabel");
        Spinner brokersV = findViewById(R.id.brokerChoice);
        if (broker != null) {
            brokersV.setVisibility(View.GONE);
            setTitle("Link " + (label == null ? broker : label) + " Account");
            return;
        }
        JSONArray brokers = DataModel.getBrokerList();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < brokers.length(); i++) names.add(brokers.getJSONObject(i).getString("name"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brokersV.setAdapter(adapter);
    }

    public void onLink(View v) {
        Spinner brokersV = findViewById(R.id.brokerChoice);
        final String name = broker != null ? broker : (String) brokersV.getSelectedItem();
        EditText idV = findViewById(R.id.txtBrokerId);
        EditText passV = findViewById(R.id.txtBrokerPassword);
        final String id = idV.getText().toString().trim();
        final String pass = passV.getText().toString();
        for (EditText ev : new EditText[]{idV, passV}) {
            if (ev.getText().toString().trim().length() == 0) {
                ev.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required) + "</font>"));
                ev.requestFocus();
                return;
            }
        }
        // link and auth block, so they run off the main thread; errors show as Croutons.
        new Thread() {
            @Override
            public void run() {
                trader.setErrorCode(0);
                trader.setUserToken(null);
                trader.setResponse(null);
                trader.link(id, pass, name);
                if (trader.getErrorCode() != 0 || trader.getUserToken() == null) return;
                trader.auth();
                if (trader.getErrorCode() != 0 || trader.getResponse() == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linked();
                    }
                });
            }
        }.start();
    }

    void linked() {
        JSONObject jobj = new JSONObject();
        jobj.put("name", trader.getBroker());
        jobj.put("userId", trader.getUserId());
        jobj.put("userToken", trader.getUserToken());
        DataModel.getDataModel().setBroker(trader.getBroker(), jobj);
        Toast.makeText(this, trader.getBroker() + " account linked", Toast.LENGTH_SHORT).show();
        // A security question from auth is answered in a dialog on this screen, which stays open.
        if (!"INFORMATION_NEEDED".equals(trader.getResponse().getString("status"))) finish();
    }
}
