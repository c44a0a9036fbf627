package gerald0921.utility.itranslation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's host here: launches MainActivity as Android would, runs the service it starts and
 * hands its binder to whoever binds it. `mvn test -Dtest=AppHost` starts the app and prints the
 * settings screen; the tests launch the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  ServiceController<MyService> service;
  ActivityController<MyPreference> screen;

  static AppHost launch() {
    AppHost host = new AppHost();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent started = shadowOf(host.app).getNextStartedService();
    host.service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    shadowOf(host.app).setComponentNameAndServiceForBindService(started.getComponent(),
        host.service.get().onBind(started));
    host.screen = Robolectric.buildActivity(MyPreference.class,
        shadowOf(main).getNextStartedActivity()).setup();
    idle();
    return host;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  SharedPreferences settings() {
    return app.getSharedPreferences(MyPreference.getDefaultSharedPreferencesName(app), 0);
  }

  void stop() {
    screen.destroy();
    service.destroy();
  }

  @Test
  public void start() {
    AppHost host = launch();
    System.out.println("service in the foreground: "
        + (shadowOf(host.service.get()).getLastForegroundNotification() != null));
    for (String key : MyPreference.LIST_KEYS) {
      ListPreference pref = (ListPreference) host.screen.get().findPreference(key);
      System.out.println(pref.getTitle() + ": " + pref.getSummary());
    }
  }
}
