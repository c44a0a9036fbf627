/*
 * Receives a broadcast and marks it by storing the long value 1 under the key local_changed in the
 * app's default shared preferences. Nothing is read or cleared here.
 */
package gerald0921.utility.itranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyLocaleChangeReceiver extends BroadcastReceiver {
  static public String TAG = "itrans1111";
  @Override
  public void onReceive(Context context, Intent intent) {
      Log.d(TAG,"local_changed ");
      // flag the locale change in the app settings
      SharedPreferences app_setting = context.getApplicationContext().getSharedPreferences(
              MyPreference.getDefaultSharedPreferencesName(context.getApplicationContext()), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = app_setting.edit();
      editor.putLong("local_changed", 1);
      // commit writes synchronously, so the flag is stored before onReceive returns.
      editor.commit();
  }
}
