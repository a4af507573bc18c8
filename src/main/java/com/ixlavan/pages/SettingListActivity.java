/*
 * Builds the settings menu screen. Its rows are the DummyContent.ITEMS titles in order, followed
 * by one extra "App lock" row. A tap on an item row opens the detail screen with that item's id,
 * and a tap on the extra row opens the app-lock settings screen.
 */
package com.ixlavan.pages;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlavan.pages.applock.AppLockSettings;
import com.ixlavan.pages.applock.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the settings sections of DummyContent, then the app-lock screen.
 */
public class SettingListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_list);
		setTitle(R.string.action_settings);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Colour.midnightBlueColor()));

		List<String> titles = new ArrayList<String>();
		for (DummyContent.DummyItem item : DummyContent.ITEMS)
			titles.add(item.content);
		// The extra row sits at index ITEMS.size(), and the click handler relies on that index to
		// tell it apart from the item rows.
		titles.add("App lock");

		ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below ITEMS.size() map one-to-one to items. With three items,
				// positions 0 to 2 open details and position 3 is the App lock row.
				if (position < DummyContent.ITEMS.size()) {
					Intent detail = new Intent(SettingListActivity.this, SettingDetailActivity.class);
					detail.putExtra(SettingDetailFragment.ARG_ITEM_ID, DummyContent.ITEMS.get(position).id);
					startActivity(detail);
				} else {
					startActivity(new Intent(SettingListActivity.this, AppLockSettings.class));
				}
			}
		});
	}
}
