package mpds.infolluvia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Android's rules for an app that targets SDK 19, where Robolectric applies those of newer targets:
 * cancelling a null PendingIntent does nothing (it throws from target 24 on). Registered in
 * robolectric.properties.
 */
public class Plataforma19 {

    private static int objetivo() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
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
