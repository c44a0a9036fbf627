/*
 * Copies text through the clipboard and checks the overlay and speech: words from the bundled
 * dictionary are shown and each new overlay replaces the last, speech uses the from and to
 * locales, the Google method opens a translate address, and clips that are unusable, repeated,
 * unwanted or copied with no screen open show nothing.
 */
package gerald0921.utility.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Copied words reach the screen. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
  @Rule
  public final AppHost host = new AppHost();

  @Test
  public void assetWordShowsInOverlayAndNextReplacesIt() {
    host.copy("apple");
    View first = MyPreference.explanationView;
    assertEquals("apple", host.shown(R.id.word1));
    assertEquals("蘋果", host.shown(R.id.explanation1));
    // The first overlay stays attached until the next result arrives.
    assertTrue(first.isAttachedToWindow());

    // Surrounding spaces are trimmed but the word keeps its case.
    host.copy(" Dog ");
    assertEquals("Dog", host.shown(R.id.word1));
    assertEquals("狗", host.shown(R.id.explanation1));
    assertFalse(first.isAttachedToWindow());
  }

  @Test
  public void speechSpeaksWordInFromLocaleAndResultInToLocale() {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    host.choose("text_to_speech_lang_from", "on");
    host.copy("apple");
    // Only the word was spoken here, in the lang_from locale.
    assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());

    host.choose("text_to_speech_lang_to", "on");
    host.copy("book");
    // The result of "apple" is absent because target speech was still off when it was copied.
    assertEquals(Arrays.asList("apple", "book", "書；書本"), tts.getSpokenTextList());
    assertEquals(Locale.TRADITIONAL_CHINESE, tts.getCurrentLanguage());
  }

  @Test
  public void googleOpensTranslateAddress() {
    host.choose("trans_method", "google");
    host.choose("lang_to", "ja");
    host.copy("good morning");
    Intent opened = shadowOf(host.screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // The address is #from/to/ followed by the text with spaces turned into "+".
    assertEquals("https://translate.google.com/#en/ja/good+morning", opened.getDataString());
  }

  @Test
  public void unusableRepeatedOrUnwantedClipsShowNothing() {
    // A clip holding an intent and a blank text clip both leave no overlay.
    host.copy(ClipData.newIntent("", new Intent()));
    assertNull(MyPreference.explanationView);
    host.copy("   ");
    assertNull(MyPreference.explanationView);

    host.copy("apple");
    View first = MyPreference.explanationView;
    // The same word in other case, copied straight away, is ignored and the overlay stays the same
    // object.
    host.copy("APPLE");
    assertSame(first, MyPreference.explanationView);
    // After the main looper advances two seconds, the same word is looked up and shown again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    host.copy("apple");
    assertNotSame(first, MyPreference.explanationView);

    View second = MyPreference.explanationView;
    host.choose("auto_translate", "off");
    // With auto_translate off, copying shows nothing new.
    host.copy("dog");
    assertSame(second, MyPreference.explanationView);

    host.choose("auto_translate", "on");
    host.screen.destroy();
    AppHost.idle();
    host.copy("xyzzy");
    // With the screen destroyed, failed_count still reads -1, the same value an unwritten key
    // gives here.
    assertEquals(-1, host.settings().getLong("failed_count", -1));
  }
}
