/*
 * Stand-in for AndBase's com.ab.util.AbDialogUtil (no registry serves AndBase): shows a given view
 * as the whole content of a dialog without a title, on the theme's dialog panel, and closes the
 * dialogs shown for an activity.
 * The dialogs are kept under the context of the view, which is the activity that inflated it.
 */
package com.ab.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AbDialogUtil {

	private static final Map<Context, List<Dialog>> dialogs = new WeakHashMap<Context, List<Dialog>>();

	public static void showAlertDialog(View view) {
		show(view, Gravity.CENTER);
	}

	public static void showDialog(View view) {
		show(view, Gravity.CENTER);
	}

	/** A dialog at that gravity, as wide as the screen (Gravity.BOTTOM gives a bottom sheet). */
	public static void showDialog(View view, int gravity) {
		Dialog dialog = show(view, gravity);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Closes what was shown for that activity; nothing when none is open. */
	public static void removeDialog(Context context) {
		List<Dialog> list = dialogs.remove(context);
		if (list != null) {
			for (Dialog dialog : list) {
				dialog.dismiss();
			}
		}
	}

	private static Dialog show(View view, int gravity) {
		final Context context = view.getContext();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(gravity);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				List<Dialog> list = dialogs.get(context);
				if (list != null) {
					list.remove(dialog);
				}
			}
		});
		List<Dialog> list = dialogs.get(context);
		if (list == null) {
			list = new ArrayList<Dialog>();
			dialogs.put(context, list);
		}
		list.add(dialog);
		dialog.show();
		return dialog;
	}
}
