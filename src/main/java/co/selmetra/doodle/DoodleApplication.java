package co.selmetra.doodle;

import android.app.Application;

import com.parse.Parse;

/** Starts Parse against the server named in the settings. */
public class DoodleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
