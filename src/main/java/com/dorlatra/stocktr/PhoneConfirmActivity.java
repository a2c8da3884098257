package com.dorlatra.stocktr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

public class PhoneConfirmActivity extends Activity {

	String phone = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_confirm);
		
		// Needs extras carrying "phone"; with no extras this throws.
		phone = getIntent().getExtras().getString("phone");
		
		TextView tv = (TextView)findViewById(R.id.lblPhone);
		tv.setText(phone);
		
		// Called once on creation with a null view. The (View) signature fits a layout onClick
		// handler.
		resendCode(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.phone_confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if(id == R.id.action_settings)
		{
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	public void resendCode(View target)
	{
	}
	
	public void submitCode(View target)
	{
	}
	
}
