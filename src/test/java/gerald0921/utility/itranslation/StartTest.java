/*
 * Checks what launching leaves behind: a foreground notification that reopens MainActivity,
 * defaults written and shown as summaries, a chosen value reaching the settings file, its summary
 * and MyService.g_Query, and a locale broadcast counted under "local_changed".
 */
package gerald0921.utility.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the settings and the locale receiver. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Rule
  public final AppHost host = new AppHost();

  @Test
  public void launcherStartsForegroundServiceAndShowsSettings() {
    Notification note = shadowOf(host.service.get()).getLastForegroundNotification();
    assertNotNull(note);
    // The notification's content intent targets the launcher activity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Yahoo dictionary",
        host.screen.get().findPreference("trans_method").getSummary().toString());
    // Written by the default-value step even though no value was chosen.
    assertEquals("zh-TW", host.settings().getString("lang_to", ""));
  }

  @Test
  public void chosenValueReachesServiceSettingsAndSummary() {
    ListPreference method = (ListPreference) host.screen.get().findPreference("trans_method");
    method.setValue("google");
    assertEquals("google", host.settings().getString("trans_method", ""));
    assertEquals("Google Translate", method.getSummary().toString());

    ((ListPreference) host.screen.get().findPreference("auto_translate")).setValue("off");
    // Set through onSharedPreferenceChanged when auto_translate turns "off".
    assertEquals(0, MyService.g_Query);
  }

  @Test
  public void localeChangeIsRecorded() {
    host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    // The broadcast is delivered only when the main looper runs its queue.
    AppHost.idle();
    assertEquals(1, host.settings().getLong("local_changed", 0));
  }
}
