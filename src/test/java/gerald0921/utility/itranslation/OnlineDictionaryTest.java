/*
 * Tests online lookups against a local HTTP dictionary server run as a separate Java process.
 * Before each test a free port is found and dictionary_url is pointed at it; after each test the
 * process is destroyed. Checks that results are shown and saved under "dictonary", that saved
 * answers are used once the server is gone, that network and not-found errors are shown, and that
 * the usage report is sent on the counted query.
 */
package gerald0921.utility.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The online dictionary (its stand-in), saved results and the usage report. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDictionaryTest {
  @Rule
  public final AppHost host = new AppHost();
  Process server;
  int port;

  @Before
  public void pointAppAtFreePort() throws IOException {
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the server
    // process can take that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    host.settings().edit()
        .putString("dictionary_url", "http://127.0.0.1:" + port + "/dictionary?p=").commit();
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.destroy();
    }
  }

  void startServer() throws Exception {
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/dictionary/DictionaryServer.java", String.valueOf(port)).inheritIO().start();
    // Polls up to 300 times, 100 ms apart, about 30 seconds, until a connection succeeds.
    for (int i = 0; i < 300; i++) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("the dictionary stand-in did not start");
  }

  @Test
  public void onlineWordIsShownSavedAndThenAnsweredFromSaved() throws Exception {
    startServer();
    host.copy("keyboard");
    assertEquals("keyboard", host.shown(R.id.word1));
    assertEquals("鍵盤", host.shown(R.id.explanation1));
    assertEquals("鍵盤", host.app.getSharedPreferences("dictonary", 0).getString("keyboard", ""));

    server.destroy();
    // Waiting for exit makes the next lookup find the port closed.
    server.waitFor();
    // A different word in between keeps the second "keyboard" from being ignored as a repeated
    // clip.
    host.copy("apple");
    host.copy("keyboard");
    assertEquals("鍵盤", host.shown(R.id.explanation1));
  }

  @Test
  public void unknownWordAndUnreachableServerShowTheirErrors() throws Exception {
    // No server runs yet, so this lookup ends in the network error.
    host.copy("laptop");
    assertEquals(host.app.getString(R.string.RET_NETWORK_ERROR), host.shown(R.id.explanation1));

    startServer();
    host.copy("gadget");
    assertEquals("gadget", host.shown(R.id.word1));
    assertEquals(host.app.getString(R.string.RET_NOT_FOUND), host.shown(R.id.explanation1));
  }

  @Test
  public void fiftiethYahooQuerySendsFailureRatioAndResetsCounters() {
    // With 50 queries and 10 failures, the next query reports 10 / 50 = 0.2, after which
    // query_count restarts at 1 and failed_count reads -1.
    host.settings().edit().putLong("query_count", 50).putLong("failed_count", 10).commit();
    host.copy("apple");
    assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("customDimension1=0.2"));
    assertEquals(1, host.settings().getLong("query_count", 0));
    assertEquals(-1, host.settings().getLong("failed_count", 0));
  }
}
