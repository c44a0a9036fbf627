package gerald0921.utility.itranslation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: starts the clipboard service and shows the settings screen.
 */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startService(new Intent(this, MyService.class));
    startActivity(new Intent(this, MyPreference.class));
    // Finishing at once leaves the settings screen on top; this activity shows nothing itself.
    finish();
  }
}
