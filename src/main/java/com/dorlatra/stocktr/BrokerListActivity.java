/*
 * Lists brokers from DataModel, marks each linked one, and runs an OAuth linking flow for them.
 * Tapping a row asks the linked-broker manager for that broker's login URL and opens it in a
 * browser. When the screen starts with a data URI carrying an oAuthVerifier query parameter,
 * onStart exchanges it for a linked login and saves name, userId and userToken as JSON under the
 * broker's name in DataModel. The list is rebuilt after every such change, and a row shows a
 * checkmark only while DataModel holds an attribute under that broker's name.
 */
package com.dorlatra.stocktr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlatra.stocktracker.R;

import data.DataModel;

import it.trade.android.sdk.TradeItSDK;
import it.trade.android.sdk.model.TradeItLinkedBrokerParcelable;
import it.trade.model.TradeItErrorResult;
import it.trade.model.callback.TradeItCallback;
import it.trade.model.request.TradeItLinkedLogin;

import java.util.ArrayList;
import java.util.List;

import util.json.JSONArray;
import util.json.JSONObject;

public class BrokerListActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_broker_list);

    this.setTitle("Broker Setup");
  }
  
  /**
   * This runs on every start of the screen, not only on creation, so the verifier check is
   * repeated each time the screen becomes visible.
   */
  public void onStart() {
    super.onStart();
    
    // Check if any info returned from Trade-It
    try {
      // A plain launch has no data URI, so getData() returns null and this call throws; the catch
      // below swallows that and linking is skipped.
      String oAuthVerifier = this.getIntent().getData().getQueryParameter("oAuthVerifier");
      // A verifier is used once: a later start of this screen does not link again.
      this.getIntent().setData(null);
      TradeItSDK.getLinkedBrokerManager().linkBrokerWithOauthVerifier("MyAccountLabel", oAuthVerifier, new TradeItCallback<TradeItLinkedBrokerParcelable>() {
        @Override
        public void onSuccess(TradeItLinkedBrokerParcelable linkedBroker) {
            System.out.println(linkedBroker);

            TradeItLinkedLogin linkedLogin = linkedBroker.getLinkedLogin();
            String userId = linkedLogin.userId;
            String userToken = linkedLogin.userToken;

            String broker = linkedLogin.broker;
            JSONObject jobj = new JSONObject();
            jobj.put("name", broker);
            jobj.put("userId", userId);
            jobj.put("userToken", userToken);
            // The broker name is the key here, and it is the same key getView looks up to choose
            // between the checkmark and the arrow.
            DataModel.getDataModel().setAttr(broker, jobj.toString());
            setAdapter();
        }

        @Override
        public void onError(TradeItErrorResult error) {
            Toast.makeText(BrokerListActivity.this, "Linking the broker failed: " + error.getErrorCode(), Toast.LENGTH_LONG).show();
        }
      });
    }
    catch (Exception e) {
      // Nothing returned so ignore this
    }
    
    // Runs without waiting for the link callback above, which completes asynchronously and then
    // builds the list again.
    setAdapter();
  }
  
  /*
   * Populate the list with broker names
   */
  public void setAdapter() {
    final ListView list = (ListView) findViewById(R.id.listBrokers);
    if (list != null) {
      // The order of this array fixes the row positions, which getView and gotoBroker both use as
      // indexes back into the broker list.
      final JSONArray brokers = DataModel.getBrokerList();
      List<String> listBroker = new ArrayList<String>();
      for(int i=0; i<brokers.length(); i++) {
        listBroker.add(brokers.getJSONObject(i).getString("name"));
      }
      ArrayAdapter ad = new ArrayAdapter<String>(BrokerListActivity.this, R.layout.basic_list_item, R.id.txtWatchListItem, listBroker) {
        public View getView(int position, View convertView, ViewGroup parent) {
          final View row = super.getView(position, convertView, parent);
          // The position matches an index into brokers because listBroker was filled from the same
          // array in the same order.
          final JSONObject jobj = brokers.getJSONObject(position);
          final ImageView iv = (ImageView) row.findViewById(R.id.ImageView01);
          // For example, if DataModel has an attribute for a row's broker name, that row gets the
          // checkmark; if the lookup returns null, it gets the arrow.
          if (DataModel.getDataModel().getAttr(jobj.getString("name")) != null) {
            if (iv != null) iv.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
          }
          else {
            if (iv != null) iv.setImageDrawable(getResources().getDrawable(R.drawable.arrow));
          }
          return row;
        }
      };
      // Each call replaces both the adapter and the click listener, so calling this repeatedly
      // does not stack up listeners.
      list.setAdapter(ad);
      
      // Respond to a listbox item being clicked
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          gotoBroker(position);
        }
      });
    }
  }
  
  /*
   * Request the broker's OAuth login URL and open it in a browser
   */
  public void gotoBroker(int position) {
    // The list is read again here, so the position is only correct if the broker order has not
    // changed since the rows were built.
    final JSONArray brokers = DataModel.getBrokerList();
    final JSONObject brokerInfo = brokers.getJSONObject(position);

    // This is the callback address sent with the request; onStart then reads the verifier from the
    // data URI of the intent that starts this screen.
    TradeItSDK.getLinkedBrokerManager().getOAuthLoginPopupUrl(brokerInfo.getString("name"), "oauthreturn://callback.example", new TradeItCallback<String>() {
      @Override
      public void onSuccess(String response) {
        System.out.println(response);
        
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(response));
      BrokerListActivity.this.startActivity(browserIntent);          

      }
  
      @Override
      public void onError(TradeItErrorResult error) {
        Toast.makeText(BrokerListActivity.this, "The broker's login page is not available: " + error.getErrorCode(), Toast.LENGTH_LONG).show();
      }
    });   
  }
  
  /**
   * The View parameter fits the signature of a layout onClick handler, and the list is rebuilt
   * right after clearing so the icons follow DataModel.
   */
  public void eraseAllAccounts(View v) {
    DataModel.getDataModel().removeAllBrokers();
    setAdapter();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true without inflating anything leaves the options menu empty.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed here with no action taken.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
