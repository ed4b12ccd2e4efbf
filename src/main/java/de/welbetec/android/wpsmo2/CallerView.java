/*
 * Draws a wrapped status text and then one row per device on a custom View. set_message and
 * set_data change what is shown, and sort reorders the caller's list in place and keeps the chosen
 * order for later lists. reload copies the row height from WpsMO2.barsize; each of these ends by
 * asking for a redraw.
 */
package de.welbetec.android.wpsmo2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Draws a message, and a row a device: its name, then its last WpsMO2.ndays days. */
public class CallerView extends View {

	/** A day with no call, calls, an error. */
	static final int[] DAY_COLOURS = { 0xFFCCCCCC, 0xFF2E8B57, 0xFFD32F2F };

	/**
	 * Row height in pixels. It stays 0 until reload runs, so rows drawn before that have no
	 * height.
	 */
	public int cur_barsize;

	String message;

	ArrayList<AusData> data;

	private int sort_by = R.string.SRT_NAME;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CallerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_message(String msg) {
		message = msg;
	}

	public void set_data(ArrayList<AusData> devices) {
		data = devices;
		// Clearing the message makes onDraw start the rows at the top.
		message = null;
		// Re-sorts the new list with the last chosen order; the caller's list object itself is
		// reordered.
		sort(sort_by);
	}

	public void sort(int by) {
		sort_by = by;
		if (data != null) {
			Collections.sort(data, new Comparator<AusData>() {
				@Override
				public int compare(AusData a, AusData b) {
					// Calls and errors sort descending (b is compared before a); any other id
					// falls back to name order, ignoring case.
					if (sort_by == R.string.SRT_CALL)
						return Integer.compare(b.calls, a.calls);
					if (sort_by == R.string.SRT_ERROR)
						return Integer.compare(b.errors, a.errors);
					return a.name.compareToIgnoreCase(b.name);
				}
			});
		}
		invalidate();
	}

	public void reload() {
		cur_barsize = WpsMO2.barsize;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = 0;
		paint.setColor(Color.BLACK);
		paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		for (int i = 0, n; message != null && i < message.length(); i += n) {
			// breakText counts how many chars fit in the width. Forcing at least 1 keeps the loop
			// moving when even one char is too wide or the width is 0.
			n = Math.max(1, paint.breakText(message, i, message.length(), true, getWidth(), null));
			canvas.drawText(message, i, i + n, 0, y + paint.getTextSize(), paint);
			y += paint.getTextSize() * 1.3f;
		}
		if (data == null)
			return;
		// Example: a width of 400 gives a 133.3-pixel name column and, with ndays 30, day cells of
		// about 8.9 pixels.
		float namew = getWidth() / 3f, cellw = (getWidth() - namew) / WpsMO2.ndays;
		paint.setTextSize(cur_barsize * 0.8f);
		for (AusData dev : data) {
			paint.setColor(Color.BLACK);
			canvas.drawText(dev.name, 0, paint.breakText(dev.name, true, namew - 2, null), 0,
					y + cur_barsize * 0.8f, paint);
			for (int k = 0; k < WpsMO2.ndays; k++) {
				// Aligns the newest day with the last cell. A device with fewer days than ndays
				// gets negative indices, which draw as the no-call colour. Example: 25 days and
				// ndays 30 give ix -5 at k 0.
				int ix = dev.days.length - WpsMO2.ndays + k;
				paint.setColor(DAY_COLOURS[ix < 0 ? 0 : dev.days[ix]]);
				canvas.drawRect(namew + k * cellw, y + 1, namew + (k + 1) * cellw - 1, y + cur_barsize - 1, paint);
			}
			y += cur_barsize;
		}
	}
}
