package norvolin.customdatarecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: one check box per boolean that the screens read from the default shared
 * preferences.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
