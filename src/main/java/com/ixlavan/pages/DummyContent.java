/*
 * Builds at class load a fixed list of four sections in display order, and a map from id to the
 * same item objects for lookup.
 */
package com.ixlavan.pages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings sections SettingListActivity lists. Each id selects the page SettingDetailFragment
 * inflates.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

	static {
		// Ids are looked up as strings and need not follow the list order; "22" is listed first.
		addItem(new DummyItem("22", "General"));
		addItem(new DummyItem("1", "Reminders"));
		addItem(new DummyItem("2", "Backup and restore"));
		addItem(new DummyItem("3", "Privacy"));
	}

	private static void addItem(DummyItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}
	}
}
