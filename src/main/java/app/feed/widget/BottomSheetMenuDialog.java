package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet that holds an item's long-press menu.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {

	public BottomSheetMenuDialog(Context context, int theme) {
		super(context, theme);
	}
}
