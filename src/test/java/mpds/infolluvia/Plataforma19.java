package mpds.infolluvia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rules for an app that targets SDK 19, where Robolectric applies those of newer targets:
 * a service may be started by an implicit intent (refused from target 21 on), and cancelling a
 * null PendingIntent does nothing (it throws from target 24 on). Registered in robolectric.properties.
 */
public class Plataforma19 {

    private static int objetivo() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Contexto extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (objetivo() >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    @Implements(AlarmManager.class)
    public static class Alarmas extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void cancel(PendingIntent operation) {
            if (operation != null || objetivo() >= Build.VERSION_CODES.N) {
                super.cancel(operation);
            }
        }
    }
}
