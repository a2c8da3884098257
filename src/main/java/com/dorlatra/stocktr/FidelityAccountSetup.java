/*
 * Offers two ways to link a broker account. onFidelity opens AccountLinkActivity with fixed
 * brokerName and brokerLabel extras, and onOtherBrokers opens BrokerListActivity. Both take a
 * View, the signature a click handler needs.
 */
package com.dorlatra.stocktr;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorlatra.stocktracker.R;

public class FidelityAccountSetup extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fidelity_account_setup);
    }

    @Override
    public void onStart() {
    	super.onStart();
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen's options menu has no items.
        return true;
    }

    public void onOtherBrokers(View v) {
    	Intent intent = new Intent(this, BrokerListActivity.class);
    	startActivity(intent);
    }
    
    public void onFidelity(View v) {
    	Intent intent = new Intent(this, AccountLinkActivity.class);
    	intent.putExtra("brokerName", "Fidelity");
    	intent.putExtra("brokerLabel", "Fidelity");
    	startActivity(intent);
    }
}
