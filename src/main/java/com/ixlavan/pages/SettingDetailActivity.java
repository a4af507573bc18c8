package com.ixlavan.pages;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixlavan.pages.applock.BaseActivity;

/**
 * Hosts a SettingDetailFragment and passes the launching intent's "item_id" extra on to it as an
 * argument.
 */
public class SettingDetailActivity extends BaseActivity {

	MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_detail);


		myApp = (MyApplication) getApplication();

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Colour.midnightBlueColor()));
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// If the intent has no "item_id", a null value is stored under that key.
			arguments.putString("item_id", getIntent()
					.getStringExtra("item_id"));
			SettingDetailFragment fragment = new SettingDetailFragment();
			fragment.setArguments(arguments);
			// The fragment is added only on first creation, because after recreation the system
			// restores it into the container.
			getFragmentManager().beginTransaction()
					.add(R.id.setting_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Up simply finishes this activity and returns to whatever screen is below it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
