package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * Lets the reader pick a module's list layout; the choice is stored for the module and handed to the list.
 */
public class LayoutChooserDialog extends DialogFragment {

	public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_FLAT",
			"CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
			"CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3"};

	public Long moduleId;
	public Module module;
	public OnLayoutSelectedListener listener;
	public DialogInterface.OnDismissListener dismissListener;

	public static LayoutChooserDialog newInstance() {
		return new LayoutChooserDialog();
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
		return new MaterialAlertDialogBuilder(requireActivity())
				.setSingleChoiceItems(LAYOUTS, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
					String layout = LAYOUTS[which];
					AsyncTask.execute(() -> app.dataSource.updateModuleLayout(moduleId, layout));
					listener.onLayoutSelected(layout);
					dismiss();
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	public interface OnLayoutSelectedListener {
		void onLayoutSelected(String layout);
	}
}
