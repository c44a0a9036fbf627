/*
 * Settings screen that keeps each list's summary equal to its chosen entry, binds to MyService and
 * registers a Messenger so the service can send results back, and shows each result in a system
 * overlay that replaces the previous one. Google results arrive as an address and are opened with
 * a view intent instead of the overlay. The auto_translate choice is copied into the static
 * MyService.g_Query. onCreate writes defaults before reading any setting, fills summaries, then
 * listens, builds the Speaker and binds; onDestroy unregisters from the service before unbinding.
 */
package gerald0921.utility.itranslation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

/**
 * Settings screen; each list shows its chosen entry as summary. It registers with MyService for
 * the results, shows each in an overlay and speaks it when speech is on.
 */
public class MyPreference extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * onCreate passes each of these keys through onSharedPreferenceChanged, so summaries and
   * MyService.g_Query are set before the user changes anything; AppHost walks the same array.
   */
  static final String[] LIST_KEYS = new String[] { "trans_method", "lang_from", "lang_to",
      "text_to_speech_lang_from", "text_to_speech_lang_to", "auto_translate" };

  /** The overlay that shows the last result; MyService removes it when destroyed. */
  static View explanationView = null;

  /**
   * Null until onServiceConnected and again after a disconnect; sendToService needs it non-null,
   * so onDestroy checks it first.
   */
  Messenger mService = null;
  /**
   * Given as replyTo on every message, so the service answers into IncomingHandler on this
   * activity's thread.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());
  Speaker mSpeaker = null;

  final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mService = new Messenger(service);
      // Registering at once gives the service this screen's reply Messenger; results produced
      // before this are not delivered here.
      sendToService(MyService.MSG_REGISTER_CLIENT);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mService = null;
    }
  };

  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MyService.MSG_TRANSLATED_RESULT:
        showResult(msg.getData());
        break;
      case MyService.MSG_GOOGLE_TRANSLATED_URL:
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(msg.getData().getString(MyService.TRANSLATED_URL))));
        break;
      default:
        super.handleMessage(msg);
      }
    }
  }

  /** The screen's own default preferences file, which MyService reads. */
  public static String getDefaultSharedPreferencesName(Context context) {
    // Package name plus "_preferences", the name PreferenceManager gives the default preferences,
    // so MyService and this screen read the same file.
    return context.getPackageName() + "_preferences";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With readAgain false the XML defaults are written only once, so values already chosen
    // survive; it must run before the reads below so, for example, lang_to already holds "zh-TW".
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    addPreferencesFromResource(R.xml.preferences);
    SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
    for (String key : LIST_KEYS) {
      onSharedPreferenceChanged(prefs, key);
    }
    // Registered only after the initial fill, so the loop above is not reported twice.
    prefs.registerOnSharedPreferenceChangeListener(this);
    // The speech lists start from their saved values, falling back to "off" when none is stored.
    mSpeaker = new Speaker(this, (MyListPreference) findPreference("text_to_speech_lang_from"),
        (MyListPreference) findPreference("text_to_speech_lang_to"), Locale.getDefault(),
        prefs.getString("text_to_speech_lang_from", "off"),
        prefs.getString("text_to_speech_lang_to", "off"), null);
    bindService(new Intent(this, MyService.class), mConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    if (mService != null) {
      sendToService(MyService.MSG_UNREGISTER_CLIENT);
    }
    unbindService(mConnection);
    mSpeaker.destroy();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Keys without a preference on this screen give null, which fails instanceof, so only lists
    // get a summary.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      pref.setSummary(((ListPreference) pref).getEntry());
    }
    if ("auto_translate".equals(key)) {
      // Missing counts as "on" (1); any other stored value gives 0.
      MyService.g_Query = "on".equals(prefs.getString(key, "on")) ? 1 : 0;
    }
  }

  void sendToService(int what) {
    Message msg = Message.obtain(null, what);
    msg.replyTo = mMessenger;
    try {
      mService.send(msg);
    } catch (RemoteException e) {
      Log.e(MyService.TAG, "service message failed: " + e);
    }
  }

  /** Shows the word and its result (or the error text) in place of the last overlay. */
  void showResult(Bundle b) {
    String word = b.getString("word");
    // On failure the overlay shows errdesc instead of the result.
    boolean found = b.getInt("errcode") == MyService.RET_SUCCESS;
    String result = found ? b.getString("result") : b.getString("errdesc");
    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
    // Only one overlay exists at a time; the static field lets MyService remove the last one as
    // well.
    if (explanationView != null) {
      wm.removeView(explanationView);
    }
    explanationView = LayoutInflater.from(getApplicationContext())
        .inflate(R.layout.explanation_toast, null);
    ((TextView) explanationView.findViewById(R.id.word1)).setText(word);
    ((TextView) explanationView.findViewById(R.id.explanation1)).setText(result);
    // Not focusable and not touchable, so the overlay never takes input from the app underneath.
    wm.addView(explanationView, new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));

    SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
    // The word is spoken in the lang_from locale; the result is spoken in the lang_to locale only
    // when the lookup succeeded, so error text is never read out.
    if ("on".equals(prefs.getString("text_to_speech_lang_from", "off"))) {
      mSpeaker.setLanguage(Locale.forLanguageTag(prefs.getString("lang_from", "")));
      mSpeaker.speak(word, true, "word");
    }
    if (found && "on".equals(prefs.getString("text_to_speech_lang_to", "off"))) {
      mSpeaker.setLanguage(Locale.forLanguageTag(prefs.getString("lang_to", "")));
      mSpeaker.speak(result, false, "explanation");
    }
  }
}
