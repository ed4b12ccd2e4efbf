/*
 * Main activity, with two modes. Launched with the GETUUID action, it returns the stored UUID and
 * key to the caller and finishes. Otherwise it builds a screen with a customer spinner, a sort
 * button and a CallerView. On each resume it either asks a companion app for a UUID and key or
 * starts a Connect thread (codes 200, 202 and 203 are used). Results reach the screen as messages
 * handled by mHandler. Static fields such as cur_cust, ndays, barsize, context and running are
 * shared with the other classes.
 */
package de.welbetec.android.wpsmo2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpsMO2 extends AppCompatActivity {

	private final static boolean LOG = false;

	private static final String TAG = "WPSMO2";

	public static final String URL = "service.example";

	public static final int PORT = 9505;

	public static final int CCMS_APPID_WPS = 0x10200;

	public static final int TIMEOUT = 20 * 1000;

	/**
	 * True between onResume and onPause.
	 */
	public static Boolean running = false;

	/**
	 * Allows the companion-app UUID request only on the first resume after onCreate.
	 */
	public static Boolean askapp = true;

	public static int ndays;

	public static int barsize;

	public static Hourglass hourglass;

	public static Context context;

	public static DisplayMetrics metrics;

	public static final int UPDATE_CUSTOMER = 100;

	public static final int UPDATE_BLOCKS = 102;

	/**
	 * Currently selected customer; the empty string means none, and each change to a new value
	 * starts a Connect 202 fetch.
	 */
	public static String cur_cust;

	public static final int SHOW_ERROR = 103;

	public static final int SHOW_SUCCESS = 104;

	private CallerView callerview;

	private static final int[] SORT = { R.string.SRT_NAME, R.string.SRT_CALL, R.string.SRT_ERROR };

	/**
	 * Index into SORT, cycling 0, 1, 2, 0.
	 */
	private int sort_ix;

	/**
	 * Built during field initialisation, so messages are handled on the thread that created the
	 * activity. UPDATE_CUSTOMER expects a JSONArray in obj, UPDATE_BLOCKS a JSONObject, and
	 * SHOW_ERROR any object, shown through toString.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ERROR:
				CallerView surface = WpsMO2.this
						.findViewById(R.id.surface);
				if (surface != null) {
					surface.set_message(msg.obj.toString());
					surface.invalidate();
				}
				break;
			case SHOW_SUCCESS:
				surface = WpsMO2.this.findViewById(R.id.surface);
				if (surface != null) {
					surface.set_message(WpsMO2.this.getString(R.string.applsent));
					surface.invalidate();
				}
				break;
			case UPDATE_CUSTOMER:
				update_customer((JSONArray) msg.obj);
				break;

			case UPDATE_BLOCKS:
				update_blocks((JSONObject) msg.obj);
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Rebuilds the spinner from the list and keeps the current customer selected if it is still
	 * present; otherwise index 0 is chosen. For example, with cur_cust "" and list ["A","B"], "A"
	 * is selected, cur_cust becomes "A" and a 202 fetch starts. On a parse error the entries read
	 * so far are still shown.
	 */
	private void update_customer(JSONArray custs) {
		ArrayList<String> cust_array = new ArrayList<String>();
		String cust;
		int ix = 0;
		try {
			int n = custs.length();
			for (int i = 0; i < n; i++) {
				cust = custs.getString(i);
				cust_array.add(cust);
				if (cust.equals(WpsMO2.cur_cust))
					ix = i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Spinner sp = WpsMO2.this.findViewById(R.id.IDC_KUNDE);
		ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(context, R.layout.spinner,
				cust_array);
		sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(sp_adapter);
		if (cust_array.isEmpty())
			return;
		sp.setSelection(ix);
		String nc = cust_array.get(ix);
		if (!nc.equals(WpsMO2.cur_cust)) {
			WpsMO2.cur_cust = nc;
			new Thread(new Connect(WpsMO2.this, 202)).start();
		}

	}

	/**
	 * Returns the devices of the block whose customer equals cur_cust. If several blocks match,
	 * the last one wins. Returns null when none match or the JSON is malformed.
	 */
	private ArrayList<AusData> parse_blocks(JSONObject obj) {
		ArrayList<AusData> res = null;
		try {
			JSONArray mv4 = obj.getJSONArray("mv4");
			for (int i = 0; i < mv4.length(); i++) {
				JSONObject block = mv4.getJSONObject(i);
				String cust = block.getString("customer");
				if (cust.equals(WpsMO2.cur_cust)) {
					JSONArray dev = block.getJSONArray("devices");
					res = new ArrayList<AusData>(dev.length());
					for (int j = 0; j < dev.length(); j++) {
						AusData data = new AusData(dev.getJSONObject(j));
						res.add(data);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	private void update_blocks(JSONObject obj) {
		// A null result from parse_blocks is passed on unchanged.
		callerview.set_data(parse_blocks(obj));
	}

	/**
	 * Asks for company, name and mail. A 203 request starts only when all three are non-empty;
	 * otherwise the dialog closes and nothing is sent.
	 */
	void apply_for_usage() {
		View input;
		EditText comp, name, mail;
		input = View.inflate(this, R.layout.edit_namemail, null);
		comp = input.findViewById(R.id.comptext);
		name = input.findViewById(R.id.nametext);
		mail = input.findViewById(R.id.mailtext);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(input);
		alert.setPositiveButton(this.getString(R.string.send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Connect c = new Connect(WpsMO2.this, 203);
						c.comp = comp.getText().toString();
						c.name = name.getText().toString();
						c.email = mail.getText().toString();
						if (!c.comp.equals("") && !c.name.equals("") && !c.email.equals("")) {
							new Thread(c).start();
						}
					}
				});

		alert.setNegativeButton(this.getString(R.string.cancel), null);
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.IRES_RESTART:
			// Clearing the customer makes the next customer list select its first entry and fetch
			// its blocks.
			cur_cust = "";
			new Thread(new Connect(WpsMO2.this, 200)).start();
			return true;

		case R.id.IRES_CONNECT:
			apply_for_usage();
			return true;

		case R.id.IRES_SETTINGS:
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wps_mo2, menu);
		return true;
	}

	/**
	 * Starts a fetch only when the picked customer differs from cur_cust, so reselecting the same
	 * entry does not start a duplicate request.
	 */
	class KundeSelect implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String nc = parent.getItemAtPosition(pos).toString();
			if (!nc.equals(WpsMO2.cur_cust)) {
				WpsMO2.cur_cust = nc;
				new Thread(new Connect(WpsMO2.this, 202)).start();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			WpsMO2.cur_cust = "";
		}
	}

	/**
	 * If a UUID is stored, returns it with the hex-decoded RSAKEY under result code 100, the code
	 * onActivityResult checks. Without one no result is set. The activity finishes in both cases.
	 */
	void send_uuid() {
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
		String uuid = shp.getString("UUID", CryptConnect.null_uuid);

		if (!uuid.equals(CryptConnect.null_uuid)) {
			byte[] key = CryptConnect.hexToBytes(shp.getString("RSAKEY", ""));
			Intent ri = new Intent();
			ri.putExtra("UUID", uuid);
			ri.putExtra("KEY", key);
			setResult(100, ri);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In answer mode none of the screen below is built.
		if (getIntent().getAction().equals("de.example.android.wpsmo2.GETUUID")) {
			send_uuid();
		} else {
			hourglass = new Hourglass(this);
			cur_cust = "";
			sort_ix = 0;
			askapp = true;
			context = getApplicationContext();
			setContentView(R.layout.activity_wps_mo2);
			callerview = findViewById(R.id.surface);
			((Button) findViewById(R.id.IDC_SORT)).setText(getString(SORT[sort_ix]));
			((Button) findViewById(R.id.IDC_SORT)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_ix++;
					if (sort_ix >= SORT.length)
						sort_ix = 0;
					((Button) v).setText(getString(SORT[sort_ix]));
					callerview.sort(SORT[sort_ix]);
				}
			});
			((Spinner) findViewById(R.id.IDC_KUNDE)).setOnItemSelectedListener(new KundeSelect());
		}

	}

	@Override
	protected void onResume() {
		running = true;
		super.onResume();
		// Defaults are assigned first, so if one parse fails the other may still hold its new
		// value, e.g. a valid bar size with a bad day count gives ndays 30.
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String uuid = shp.getString("UUID", CryptConnect.null_uuid);
		barsize = 20;
		ndays = 30;
		try {
			barsize = Integer.valueOf(shp.getString("pf_barsize", "20"));
			ndays = Integer.valueOf(shp.getString("pf_nodays", "30"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reloads the view only when the bar size differs from the one it last used.
		if (barsize != callerview.cur_barsize)
			callerview.reload();
		// Without a stored UUID, asks the companion app once via an implicit intent with request
		// code 100. If no app handles it, the error is shown on the surface.
		if (askapp && uuid.equals(CryptConnect.null_uuid)) {
			try {
				Intent i = new Intent();
				i.setAction("de.example.android.wpsgl2.GETUUID");
				i.setType("wpsgl/*");
				startActivityForResult(i, 100);
			} catch (ActivityNotFoundException e) {
				mHandler.obtainMessage(SHOW_ERROR, e.toString()).sendToTarget();
			}
		} else {
			new Thread(new Connect(this, 200)).start();
		}
		// Cleared so later resumes go straight to Connect 200 even without a UUID.
		askapp = false;
	}

	@Override
	protected void onActivityResult(int reqcode, int rescode, Intent data) {
		// Both codes must be 100, matching send_uuid's setResult; the received UUID and key are
		// stored before connecting.
		if (reqcode == 100 && rescode == 100) {
			String uuid = data.getStringExtra("UUID");
			byte[] key = data.getByteArrayExtra("KEY");
			CryptConnect.device_uuid = uuid;
			CryptConnect.secret_key = key;
			CryptConnect.key_store(getApplicationContext());
			new Thread(new Connect(this, 200)).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the view for the new configuration.
		callerview.invalidate();
	}

}
