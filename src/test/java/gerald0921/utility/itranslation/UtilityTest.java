/*
 * Checks Utility's log file: after deleting there is nothing to zip, two writes append, zipping
 * yields a file named OUT_FILE holding one "log.txt" entry with both lines, and Utility.Log
 * reaches the Android log only while gEnableLog is true.
 */
package gerald0921.utility.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The log file. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
  final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void logIsAppendedZippedAndDeleted() throws Exception {
    // Deleting first means no earlier log file affects the result.
    Utility.deleteFile(app);
    assertNull(Utility.zipFile(app));

    Utility.writeFile(app, "one\n");
    Utility.writeFile(app, "two\n");
    File zip = Utility.zipFile(app);
    assertEquals(Utility.OUT_FILE, zip.getName());
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      assertEquals("log.txt", in.getNextEntry().getName());
      // Both writes appear in order, so writeFile appends rather than replaces.
      assertEquals("one\ntwo\n", new String(in.readAllBytes()));
    }

    Utility.deleteFile(app);
    assertNull(Utility.zipFile(app));
  }

  @Test
  public void logPrintsOnlyWhileEnabled() {
    Utility.gEnableLog = false;
    Utility.Log("UtilityTest", "hidden");
    Utility.gEnableLog = true;
    Utility.Log("UtilityTest", "shown");
    // The flag is static, so it is set back to false to leave other tests unaffected.
    Utility.gEnableLog = false;
    assertEquals(1, ShadowLog.getLogsForTag("UtilityTest").size());
    assertEquals("shown", ShadowLog.getLogsForTag("UtilityTest").get(0).msg);
  }
}
