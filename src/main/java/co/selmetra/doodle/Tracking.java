/*
 * Sends analytics events to Mixpanel, but only for a randomly sampled share of installs. Each
 * public method calls getMixPanel, which checks the stored sampling decision. For sampled installs
 * it gets the Mixpanel instance, identifies the user by a stored random UUID and registers signup
 * date and timezone as super properties. Otherwise it returns null and the public method does
 * nothing. The ID, signup time and decision are cached in static fields under synchronized
 * getters, so SharedPreferences is read only while a field is still null.
 */
package co.selmetra.doodle;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class Tracking {
	private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static final String PREF_ACCT_CREATION_DATE = "PREF_ACCT_CREATION_DATE";
	private static final String PREF_SHOULD_TRACK = "PREF_SHOULD_TRACK";

	private static String uniqueID = null;
	private static Long acctCreationDate = null;
	private static Boolean mShouldTrack = null;

	public static void flush(Context ctx) {
		MixpanelAPI mp = getMixPanel(ctx);
		if (mp != null) {
			mp.flush();
		}
	}

	/**
	 * Reads the first-seen time in epoch millis. The stored default of 0 means "absent", so the
	 * first call saves the current time and later calls reuse it.
	 */
	private synchronized static Long getAccountCreationDate(Context context) {
		if (acctCreationDate == null) {
			SharedPreferences acctCreationDatePrefs = context
					.getSharedPreferences(PREF_ACCT_CREATION_DATE,
							Context.MODE_PRIVATE);
			acctCreationDate = acctCreationDatePrefs.getLong(
					PREF_ACCT_CREATION_DATE, 0);

			if (acctCreationDate == 0) {
				acctCreationDate = System.currentTimeMillis();
				SharedPreferences.Editor editor = acctCreationDatePrefs.edit();
				editor.putLong(PREF_ACCT_CREATION_DATE, acctCreationDate);
				editor.commit();
			}
		}

		return acctCreationDate;
	}

	/**
	 * Returns null when the install is not sampled, so every caller must null-check. On sampled
	 * installs it identifies the user and registers super properties again on every call.
	 */
	private static MixpanelAPI getMixPanel(Context ctx) {

		MixpanelAPI mixpanel = null;

		// Only track users selected for tracking
		if (getShouldTrack(ctx)) {

			// Create mix panel instance
			mixpanel = MixpanelAPI.getInstance(ctx.getApplicationContext(),
					MIXPANEL_TOKEN);

			// Identify current user to mix panel service
			mixpanel.identify(id(ctx));

			Map<String, String> map = new HashMap<String, String>();
			// The Long millis value is sent as its decimal string rather than as a number.
			map.put("SignupDate", String.valueOf(getAccountCreationDate(ctx)));
			map.put("Timezone", TimeZone.getDefault().getDisplayName());
			JSONObject props = new JSONObject(map);

			mixpanel.registerSuperProperties(props);

		}

		return mixpanel;

	}

	/**
	 * The decision is stored as an int: -1 means undecided, 1 means track and 0 means don't.
	 * nextFloat returns a value in [0, 1), so "<= 0.10" is true about 10% of the time. The stored
	 * result keeps the same install in or out across launches.
	 */
	private synchronized static Boolean getShouldTrack(Context context) {

		// If we need to determine tracking status
		if (mShouldTrack == null) {

			// Get previous preference value
			SharedPreferences shouldTrackPrefs = context
					.getSharedPreferences(PREF_SHOULD_TRACK,
							Context.MODE_PRIVATE);

			// Set default of -1 to indicate it's inconclusive
			Integer shouldTrackInt = shouldTrackPrefs
					.getInt(PREF_SHOULD_TRACK, -1);

			// If we need still need to determine status
			if (shouldTrackInt == -1) {

				// 10% tracking
				Double chance = 0.10;

				// Decide
				shouldTrackInt = (new Random().nextFloat() <= chance) ? 1 : 0;

				// Store the decision
				SharedPreferences.Editor editor = shouldTrackPrefs.edit();
				// commit writes synchronously, so the decision is on disk before it is cached and
				// used.
				editor.putInt(PREF_SHOULD_TRACK, shouldTrackInt);
				editor.commit();
			}

			// Convert integer status to boolean
			mShouldTrack = (shouldTrackInt == 1) ? Boolean.TRUE : Boolean.FALSE;

		}

		// Return if we should track status
		return mShouldTrack;

	}

	/** Provide unique identifier for user */
	private synchronized static String id(Context context) {

		// A null field means nothing is cached yet. A null from storage means no ID was ever
		// saved, so a new UUID is created and persisted.
		if (uniqueID == null) {

			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}

		return uniqueID;
	}

	public static void registerSuperProperties(Context ctx, JSONObject props) {
		MixpanelAPI mp = getMixPanel(ctx);
		if (mp != null) {
			mp.registerSuperProperties(props);
		}
	}

	public static void track(Context ctx, String eventName) {
		MixpanelAPI mp = getMixPanel(ctx);
		if (mp != null) {
			mp.track(eventName, null);
		}
	}

	public static void track(Context ctx, String eventName,
			String firstPropertyName, String firstPropertyValue) {
		JSONObject properties = new JSONObject();
		try {
			// A JSONException here is rethrown unchecked, so callers need no try block.
			properties.put(firstPropertyName, firstPropertyValue);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		track(ctx, eventName, properties);
	}

	public static void track(Context ctx, String eventName, JSONObject props) {
		MixpanelAPI mp = getMixPanel(ctx);
		if (mp != null) {
			mp.track(eventName, props);
		}
	}

}
