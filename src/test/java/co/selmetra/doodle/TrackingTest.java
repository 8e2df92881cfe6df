/*
 * Checks how the app decides once whether this install is tracked and what it stores when it is.
 * Tracking keeps static copies of the stored values, so the @Before method clears them, making
 * each start read from SharedPreferences as a new install would. The sampling choice, the unique
 * id and the creation date each live in their own preferences file, and the tests read those files
 * and the Mixpanel instance to see what was kept.
 */
package co.selmetra.doodle;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class TrackingTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new install: nothing cached from an earlier test. */
    @Before
    public void forget() {
        // Resets the three static fields by reflection, so nothing cached by an earlier test or an
        // earlier start carries over.
        for (String field : new String[] {"uniqueID", "acctCreationDate", "mShouldTrack"}) {
            ReflectionHelpers.setStaticField(Tracking.class, field, null);
        }
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void storesTheSampleDrawOnce() {
        // A full create-to-destroy lifecycle makes the app pick and store its 0 or 1 sampling
        // choice.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        int drawn = prefs("PREF_SHOULD_TRACK").getInt("PREF_SHOULD_TRACK", -1);
        assertTrue(drawn == 0 || drawn == 1);
        prefs("PREF_SHOULD_TRACK").edit().putInt("PREF_SHOULD_TRACK", 1 - drawn).commit();
        // Starting again after the stored value is flipped keeps the flipped value, so the choice
        // is read back and never drawn a second time.
        start();
        assertEquals(1 - drawn, prefs("PREF_SHOULD_TRACK").getInt("PREF_SHOULD_TRACK", -1));
    }

    @Test
    public void sampledInstallIsIdentifiedWithStableIdAndSuperProperties() throws Exception {
        prefs("PREF_SHOULD_TRACK").edit().putInt("PREF_SHOULD_TRACK", 1).commit();
        start();
        String id = prefs("PREF_UNIQUE_ID").getString("PREF_UNIQUE_ID", null);
        long signUp = prefs("PREF_ACCT_CREATION_DATE").getLong("PREF_ACCT_CREATION_DATE", 0);
        assertNotNull(id);
        JSONObject props = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN").getSuperProperties();
        assertEquals("Springboard", props.getString("Source"));
        // SignupDate is the stored creation time, written out as a decimal string.
        assertEquals(String.valueOf(signUp), props.getString("SignupDate"));

        // Clearing the static caches and restarting shows that the id and the creation date are
        // read back from preferences rather than made anew.
        forget();
        start();
        assertEquals(id, MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN").getDistinctId());
        assertEquals(signUp, prefs("PREF_ACCT_CREATION_DATE").getLong("PREF_ACCT_CREATION_DATE", 0));
    }

    @Test
    public void unsampledInstallStoresNoId() {
        prefs("PREF_SHOULD_TRACK").edit().putInt("PREF_SHOULD_TRACK", 0).commit();
        start();
        // With sampling off, no unique id is ever stored.
        assertFalse(prefs("PREF_UNIQUE_ID").contains("PREF_UNIQUE_ID"));
    }
}
