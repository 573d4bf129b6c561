/*
 * When the activity has no connected network, shows a dialog titled request_title with the
 * error_dialog layout and an OK button that only dismisses it; with a connection it does nothing.
 */
package org.android.manhua.six;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;

public class networkCheck {
	/**
	 * Shows the network error dialog when no network is connected; otherwise
	 * does nothing.
	 */
	public static void CheckNetwork(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null info means no default network at all; it and a known but unconnected network both
		// reach the dialog.
		if (info != null && info.isConnected())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.request_title);
		builder.setView(LayoutInflater.from(activity).inflate(
				R.layout.error_dialog, null));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
}
