/*
 * Runs the activity under Robolectric against a separate local server process that starts once per
 * class and is read line by line from its output. launch stores the UUID and key before building
 * the activity, and shown waits until the chart view has data or a message. await polls a
 * condition while draining the main looper. The tests cover handing the identity to another app,
 * error texts, sending an application, drawing and sorting rows, and settings reaching the view.
 */
package de.welbetec.android.wpsmo2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WpsMO2Test {

	/**
	 * A device id and its hex key that the tests expect the server to accept.
	 */
	static final String KNOWN = "5f0c9a2e-1b7d-4e3a-9c61-2d8e4b7a1f05", KEY = "00112233445566778899aabbccddeeff";

	static Process server;

	static BufferedReader printed;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server source with the JDK's own launcher. The path is relative, so the tests
		// must run from the project root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CcmsServer.java").start();
		printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its first line, so no test connects before the socket is
		// listening.
		assertEquals("CCMS stand-in listening on port 9505", printed.readLine());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1500 times at 20 ms, about 30 s in all. Each round idles the main looper so
		// that posted handler messages are delivered.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ActivityController<WpsMO2> launch(String uuid, String key) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes at once, so the activity sees the values when it is built. A null uuid
		// leaves the preferences untouched.
		if (uuid != null)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UUID", uuid).putString("RSAKEY", key).commit();
		return Robolectric.buildActivity(WpsMO2.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	static CallerView shown(WpsMO2 act) throws InterruptedException {
		CallerView view = act.findViewById(R.id.surface);
		await(() -> view.data != null || view.message != null);
		return view;
	}

	static String rows(CallerView view) {
		// Comma-joined device names in their current display order, used for order checks.
		return String.join(",", view.data.stream().map(dev -> dev.name).toList());
	}

	@Test
	public void companionIdentityIsKeptUsedAndHandedBack() throws Exception {
		Intent getuuid = new Intent("de.example.android.wpsmo2.GETUUID");
		WpsMO2 none = Robolectric.buildActivity(WpsMO2.class, getuuid).create().get();
		// With no identity stored, the identity request finishes at once with result code 0.
		assertTrue(none.isFinishing() && shadowOf(none).getResultCode() == 0);
		WpsMO2 act = launch(null, null).get();
		// With no stored UUID, the activity asks another activity for one. Answering with code 100
		// supplies the UUID and key, and then the customer list loads.
		Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
		byte[] key = CryptConnect.hexToBytes(KEY);
		shadowOf(act).receiveResult(ask, 100, new Intent().putExtra("UUID", KNOWN).putExtra("KEY", key));
		assertEquals("Boiler,Compressor,Pump 1", rows(shown(act)));

		// Once the identity is stored, the same request returns it with code 100, key bytes
		// included.
		WpsMO2 asked = Robolectric.buildActivity(WpsMO2.class, getuuid).create().get();
		assertEquals(100, shadowOf(asked).getResultCode());
		assertEquals(KNOWN, shadowOf(asked).getResultIntent().getStringExtra("UUID"));
		assertArrayEquals(key, shadowOf(asked).getResultIntent().getByteArrayExtra("KEY"));
	}

	@Test
	public void unknownDeviceAndDeviceWithoutCustomersShowTheirError() throws Exception {
		String error = shown(launch("unknown", KEY).get()).message;
		// For an unknown id the server closes the socket without answering. Reading the reply then
		// hits end of stream, and the connection error text names EOFException.
		assertTrue(error, error.contains("EOFException"));
		// A known device with no released customers gets status 1, and the server's text is shown
		// unchanged.
		assertEquals("No customers are released for this device.",
				shown(launch("a7e3d1c4-6b2f-4f8e-8d95-3c1a0e9b7d62", "0f1e2d3c4b5a69788796a5b4c3d2e1f0").get()).message);
	}

	@Test
	public void applicationIsSentOnlyWithAllFields() throws Exception {
		WpsMO2 act = launch(KNOWN, KEY).get();
		CallerView view = shown(act);
		// The first pass leaves the mail empty and must not send; only the second, complete form
		// may reach the server.
		for (String mail : new String[] { "", "ann@acme.example" }) {
			shadowOf(act).clickMenuItem(R.id.IRES_CONNECT);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.comptext)).setText("Acme");
			((EditText) dialog.findViewById(R.id.nametext)).setText("Ann Lee");
			((EditText) dialog.findViewById(R.id.mailtext)).setText(mail);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		await(() -> view.message != null);
		assertEquals(act.getString(R.string.applsent), view.message);
		String line;
		// Skips other server output up to the first application line. A send from the first pass
		// would show up here instead.
		while (!(line = printed.readLine()).startsWith("application"))
			;
		assertEquals("application from " + KNOWN + ": Acme, Ann Lee, ann@acme.example", line);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsShowTheDaysAndFollowTheSortButton() throws Exception {
		WpsMO2 act = launch(KNOWN, KEY).get();
		CallerView view = shown(act);
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// names: 10 of 40 cells; Pump 1 (row 3): 20 empty days, then 1 0 2 1 1 0 1 2 1 1
		float cell = view.getWidth() / 40f;
		// Cell 15.5 is day 5.5, inside the 20 padded days, so it has the no-call colour. Cell 37.5
		// is day 27.5, the eighth of the last ten values, which is a 2.
		assertEquals(CallerView.DAY_COLOURS[0], shot.getPixel((int) (15.5f * cell), 50));
		assertEquals(CallerView.DAY_COLOURS[2], shot.getPixel((int) (37.5f * cell), 50));

		Button sort = act.findViewById(R.id.IDC_SORT);
		for (String order : new String[] { "By calls:Compressor,Pump 1,Boiler", "By errors:Pump 1,Compressor,Boiler",
				"By name:Boiler,Compressor,Pump 1" }) {
			// Each click moves to the next order and label; three clicks cycle back to name order.
			sort.performClick();
			assertEquals(order, sort.getText() + ":" + rows(view));
		}
		// Empty customer and block answers must clear the rows, so the day cell is transparent
		// after the redraw.
		act.mHandler.handleMessage(act.mHandler.obtainMessage(WpsMO2.UPDATE_CUSTOMER, new JSONArray()));
		act.mHandler.handleMessage(act.mHandler.obtainMessage(WpsMO2.UPDATE_BLOCKS, new JSONObject("{\"mv4\":[]}")));
		shot.eraseColor(0);
		view.draw(new Canvas(shot));
		assertEquals(0, shot.getPixel((int) (37.5f * cell), 50));
	}

	@Test
	public void settingsShowTheirValuesAndANewBarSizeReachesTheView() throws Exception {
		ActivityController<WpsMO2> ctl = launch(KNOWN, KEY);
		CallerView view = shown(ctl.get());
		shadowOf(ctl.get()).clickMenuItem(R.id.IRES_SETTINGS);
		PreferenceFragment prefs = (PreferenceFragment) Robolectric.buildActivity(Settings.class, shadowOf(ctl.get())
				.getNextStartedActivity()).setup().get().getFragmentManager().findFragmentById(android.R.id.content);
		// Pausing before the preference change and resuming after it checks that resuming applies
		// the new bar size and reloads the customers.
		ctl.pause();
		assertEquals("1.0", prefs.findPreference("pf_version").getSummary());
		assertEquals(KNOWN, prefs.findPreference("pf_uuid").getSummary());
		((ListPreference) prefs.findPreference("pf_barsize")).setValue("40");
		assertEquals("Bar size: 40 pixels", prefs.findPreference("pf_barsize").getTitle());
		AdapterView<?> customers = ctl.get().findViewById(R.id.IDC_KUNDE);
		// Keeps the current adapter so the wait below can tell when it has been replaced.
		Object loaded = customers.getAdapter();
		ctl.resume();
		assertEquals(40, view.cur_barsize);
		await(() -> customers.getAdapter() != loaded); // resume's load ends here
	}
}
