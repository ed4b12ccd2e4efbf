/*
 * Parses one device object from a JSON answer into fields. A missing key or a non-integer value
 * throws JSONException from the constructor, so no half-filled object is ever built.
 */
package de.welbetec.android.wpsmo2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One device: days holds a value a day, oldest first: 0 no call, 1 calls, 2 an error. */
public class AusData {

	String name;

	int calls;

	int errors;

	int[] days;

	public AusData(JSONObject dev) throws JSONException {
		name = dev.getString("name");
		calls = dev.getInt("calls");
		errors = dev.getInt("errors");
		JSONArray d = dev.getJSONArray("days");
		days = new int[d.length()];
		for (int i = 0; i < days.length; i++)
			days[i] = d.getInt(i);
	}
}
