/*
 * Keeps a progress dialog up while any of several overlapping tasks runs. It counts busy(true) and
 * busy(false) calls on the UI thread, so callers may use any thread.
 */
package de.welbetec.android.wpsmo2;

import android.app.Activity;
import android.app.ProgressDialog;

@SuppressWarnings("deprecation")
public class Hourglass extends ProgressDialog {

	private int busy;

	public Hourglass(Activity activity) {
		super(activity);
		setOwnerActivity(activity);
	}

	public void busy(final boolean on) {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				busy += on ? 1 : -1;
				if (busy > 0)
					show();
				else
					dismiss();
			}
		});
	}
}
