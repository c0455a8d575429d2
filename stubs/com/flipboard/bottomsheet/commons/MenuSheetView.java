package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

/**
 * Stand-in for the customised bottom-sheet menu view the article list uses (a fork of a MenuSheetView that no
 * registry serves): it lists the items of a menu resource, less the ids to strip, and hands a tapped item to
 * its listener. The dark flag picks light text for a dark sheet.
 */
public class MenuSheetView extends FrameLayout {

	public final MenuBuilder menu;
	public final LinearLayout list;
	public final OnMenuItemClickListener listener;
	public final boolean dark;

	public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
		super(context);
		this.listener = listener;
		this.dark = dark;
		menu = new MenuBuilder(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list);
	}

	public void inflateMenu(int menuRes, List<Integer> stripIds) {
		new SupportMenuInflater(getContext()).inflate(menuRes, menu);
		for (Integer id : stripIds) {
			menu.removeItem(id);
		}
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			TextView row = new TextView(getContext());
			row.setPadding(pad, pad, pad, pad);
			row.setText(item.getTitle());
			row.setTextColor(dark ? Color.WHITE : Color.BLACK);
			row.setOnClickListener(v -> listener.onMenuItemClick(item));
			list.addView(row);
		}
	}

	public enum MenuType {
		LIST
	}

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}
}
