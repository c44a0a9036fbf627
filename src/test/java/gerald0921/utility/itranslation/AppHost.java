package gerald0921.utility.itranslation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's host here: launches MainActivity as Android would, runs the service it starts, hands
 * its binder to whoever binds it, stands for the speech engine and runs AsyncTask work when it is
 * handed over. `mvn test -Dtest=AppHost` starts the app and prints the settings screen; with
 * -Dcopy=word,word it copies those words and prints what the screen shows and speaks, and
 * -Dtrans_method=google (or any other setting's key) chooses that setting first, and
 * -Ddictionary_url=ADDRESS points the app at another online dictionary. The tests launch the app
 * through it as a rule, which stops it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends ExternalResource {
  final Application app = RuntimeEnvironment.getApplication();
  ServiceController<MyService> service;
  ActivityController<MyPreference> screen;

  @Override
  protected void before() {
    // AsyncTask work runs inline on the calling thread, so a lookup finishes before idle()
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // setup runs onCreate to onResume; MainActivity starts the service and the screen, then
    // finishes.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Robolectric only records the start; the service is built from that intent.
    Intent started = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    // Must be set before the screen's onCreate binds, so the connection gets this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(),
        service.get().onBind(started));
    screen = Robolectric.buildActivity(MyPreference.class,
        shadowOf(main).getNextStartedActivity()).setup();
    // Reports the engine as ready, which Speaker waits for.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
        .onInit(TextToSpeech.SUCCESS);
    // Delivers the service connection and the register message posted on the main looper.
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  SharedPreferences settings() {
    return app.getSharedPreferences(MyPreference.getDefaultSharedPreferencesName(app), 0);
  }

  void copy(ClipData clip) {
    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    // The clipboard listener runs on the main looper; idling lets the lookup and overlay finish.
    idle();
  }

  void copy(String text) {
    copy(ClipData.newPlainText("", text));
  }

  String shown(int id) {
    return ((TextView) MyPreference.explanationView.findViewById(id)).getText().toString();
  }

  void choose(String key, String value) {
    ((ListPreference) screen.get().findPreference(key)).setValue(value);
  }

  @Override
  protected void after() {
    // A test may destroy the screen itself; this avoids destroying it a second time.
    if (!screen.get().isDestroyed()) {
      screen.destroy();
    }
    service.destroy();
  }

  @Test
  public void start() {
    // Run as a plain test this class is no rule, so it calls before and after itself.
    before();
    System.out.println("service in the foreground: "
        + (shadowOf(service.get()).getLastForegroundNotification() != null));
    for (String key : MyPreference.LIST_KEYS) {
      if (System.getProperty(key) != null) {
        choose(key, System.getProperty(key));
      }
      ListPreference pref = (ListPreference) screen.get().findPreference(key);
      System.out.println(pref.getTitle() + ": " + pref.getSummary());
    }
    if (System.getProperty("dictionary_url") != null) {
      settings().edit().putString("dictionary_url", System.getProperty("dictionary_url"))
          .commit();
    }
    for (String word : System.getProperty("copy", "").split(",")) {
      // Splitting an empty property gives one empty string, which is skipped.
      if (!word.isEmpty()) {
        copy(word);
        // Non-null only when the Google method opened an address.
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("copied " + word + ": " + (opened != null ? "opens " + opened.getData()
            : MyPreference.explanationView == null ? "nothing shown"
            : "shows " + shown(R.id.word1) + " / " + shown(R.id.explanation1)));
      }
    }
    System.out.println("spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .getSpokenTextList());
    after();
  }
}
