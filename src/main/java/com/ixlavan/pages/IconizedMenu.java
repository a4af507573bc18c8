package com.ixlavan.pages;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup menu anchored on a view that shows its items' icons (where the platform can, API 29+).
 */
public class IconizedMenu extends PopupMenu {

	public interface OnMenuItemClickListener extends PopupMenu.OnMenuItemClickListener {
	}

	public IconizedMenu(Context context, View anchor) {
		super(context, anchor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			setForceShowIcon(true);
	}
}
