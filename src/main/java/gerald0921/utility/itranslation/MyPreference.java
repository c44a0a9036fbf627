package gerald0921.utility.itranslation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Settings screen; each list shows its chosen entry as summary.
 */
public class MyPreference extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  static final String[] LIST_KEYS = new String[] { "trans_method", "lang_from", "lang_to",
      "text_to_speech_lang_from", "text_to_speech_lang_to", "auto_translate" };

  /** The overlay that shows the last result; MyService removes it when destroyed. */
  static View explanationView = null;

  /** The screen's own default preferences file, which MyService reads. */
  public static String getDefaultSharedPreferencesName(Context context) {
    return context.getPackageName() + "_preferences";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    addPreferencesFromResource(R.xml.preferences);
    SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
    for (String key : LIST_KEYS) {
      onSharedPreferenceChanged(prefs, key);
    }
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      pref.setSummary(((ListPreference) pref).getEntry());
    }
    if ("auto_translate".equals(key)) {
      MyService.g_Query = "on".equals(prefs.getString(key, "on")) ? 1 : 0;
    }
  }
}
