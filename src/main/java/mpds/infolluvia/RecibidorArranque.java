/*
 * Restores the daily notification alarm when the broadcast arrives, using the "perfil"
 * preferences. If notifications are on and an hour and minute are saved, a stored next alarm more
 * than a minute away is reused. Otherwise the hour and minute are placed on the following day,
 * stored, and the Notificador service is started. When notifications are off or no time is saved,
 * both known pending intents are cancelled.
 */
package mpds.infolluvia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class RecibidorArranque extends BroadcastReceiver {

	/**
	 * 86,400,000 milliseconds; the int product fits without overflow before widening to long.
	 */
	protected static final long VEINTICUATROHORAS = 1000 * 24 * 60 * 60;
	public static PendingIntent notificador;

	@Override
	public void onReceive(Context context, Intent intent) {

		// recuperamos las preferencias
		SharedPreferences settings = context.getSharedPreferences("perfil", 0);

		// Iniciar notificador si se acepta notificacion y existe hora y minutos
		// de alarma
		String permitirNotificaciones = settings.getString("notificaciones",
		"S");

		// intent pendiente para el servicio de notificaciones
		Intent myIntent = new Intent(context, Notificador.class);
		// Stored in a static field so other code can cancel this same pending intent; it is
		// replaced on every broadcast.
		notificador = PendingIntent.getService(context, 0, myIntent, 0);

		String horaAlarma = settings.getString("horaAlarma", "");
		String minutoAlarma = settings.getString("minutoAlarma", "");

		// A missing "notificaciones" key counts as enabled, while a missing hour or minute reads
		// as empty and disables the alarm.
		if (permitirNotificaciones.equalsIgnoreCase("S")
				&& !horaAlarma.equalsIgnoreCase("")
				&& !minutoAlarma.equalsIgnoreCase("")) {
			long proximaAlarma = settings.getLong("proximaAlarma", 0);
			long tiempoActual = System.currentTimeMillis();

			AlarmManager alarmManager = (AlarmManager) context
			.getSystemService(Context.ALARM_SERVICE);

			// The one-minute margin avoids scheduling an alarm that is due now or already past;
			// such stored times are recomputed below.
			if (proximaAlarma > tiempoActual + 60000) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, proximaAlarma,
						notificador);
			} else {
				// establecemos la hora de la proxima alarma
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// Integer.valueOf throws NumberFormatException if the stored hour or minute is not
				// numeric.
				cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(horaAlarma)
						.intValue());
				cal.set(Calendar.MINUTE, Integer.valueOf(minutoAlarma)
						.intValue());
				cal.set(Calendar.SECOND, 0);
				// añadimos 24 h. para la siguiente notificacion
				cal.setTimeInMillis(cal.getTimeInMillis() + VEINTICUATROHORAS);
				alarmManager
				.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), notificador);

				// guardamos la próxima notificación
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("proximaAlarma", cal.getTimeInMillis());
				editor.putBoolean("actualizarHoraAlarma", false);
				editor.commit();

				// arrancamos el servicio
				Intent servicio = new Intent();
				servicio.setAction("mpds.infolluvia.Notificador");
				servicio.setPackage(context.getPackageName());
				context.startService(servicio);
			}
		} else {
			// cancelamos el proceso notificador
			AlarmManager alarmManager = (AlarmManager) context
			.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(ConfiguracionActivity.notificador);
			alarmManager.cancel(notificador);
		}
	}

}
