/*
 * Drives the app's alarm and widget code under Robolectric, with places written straight into the
 * "perfil" preferences and data served by servidor, which some cases change through datos and
 * imagenesRadar. Alarms are saved through ConfiguracionActivity and fired with ShadowAlarmManager.
 * The Notificador service they start then runs until it stops itself, and the notification and the
 * re-armed alarm are checked. Widget cases create widgets through ShadowAppWidgetManager and wait
 * for the refresh to end. They then read the texts, drawables, next refresh alarm and sounds
 * recorded by the media info provider.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The daily rain alarm, its re-arm at boot, the home-screen widget. */
public class AlarmaTest extends Prueba {

    /**
     * Letters indexed by Calendar.DAY_OF_WEEK − 1 with Sunday first. Calendar gives Sunday as 1,
     * so Sunday maps to 'd' and Saturday (7) maps to 's'.
     */
    private static final String DIAS = "dlmxjvs";
    private ShadowAlarmManager alarmas;
    /**
     * Every data source MediaPlayer is asked to play, in order. It is filled by the provider set
     * in preparar and compared whole in the widget tests.
     */
    private final List<DataSource> sonidos = new ArrayList<>();

    @Before
    public void preparar() {
        alarmas = shadowOf((AlarmManager) contexto().getSystemService(Context.ALARM_SERVICE));
        // The provider records each source and returns empty media info, so the tests can check
        // which sound was chosen.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> {
            sonidos.add(fuente);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    private static String hoy() {
        // For example, on a Wednesday DAY_OF_WEEK is 4, so the index is 3 and the result is 'x'.
        return String.valueOf(DIAS.charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
    }

    private static void lugar(String localidad, String cp, String altitud, String cota) {
        // Writes straight to the preferences the app reads. The altitude keeps its " m." suffix,
        // and the snow level may be empty, as the Murcia case passes it.
        perfil().edit().putString("primera", "N").putString("localizacion", localidad).putString("cp", cp)
                .putString("altitud", altitud).putString("cotaNieve", cota).commit();
    }

    /** Saves the settings at 07:30 with today ticked or not, as the user does; returns the alarm set. */
    private ShadowAlarmManager.ScheduledAlarm programar(boolean hoyMarcado) {
        ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ((android.widget.TimePicker) conf.findViewById(R.id.tpAlarma)).setCurrentHour(7);
        ((android.widget.TimePicker) conf.findViewById(R.id.tpAlarma)).setCurrentMinute(30);
        // Checkbox ids in the same Sunday-first order as DIAS, so dias[i] matches DIAS.charAt(i).
        int[] dias = {R.id.domingo, R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado};
        // With hoyMarcado true only today's box is ticked. With false, every day except today is
        // ticked.
        for (int i = 0; i < 7; i++) {
            ((android.widget.CheckBox) conf.findViewById(dias[i])).setChecked(hoyMarcado == (DIAS.charAt(i) == hoy().charAt(0)));
        }
        conf.findViewById(R.id.guardar).performClick();
        // peek leaves the alarm in the list, so fireAlarm can still find and fire it.
        return alarmas.peekNextScheduledAlarm();
    }

    /** Fires the alarm as Android does and runs the service it starts until it stops. */
    private Notification sonar(ShadowAlarmManager.ScheduledAlarm alarma) throws Exception {
        alarmas.fireAlarm(alarma);
        // The fired PendingIntent must have started Notificador; any other component fails the
        // next assertion.
        Intent arranque = shadowOf((android.app.Application) contexto()).getNextStartedService();
        assertEquals(Notificador.class.getName(), arranque.getComponent().getClassName());
        Notificador servicio = Robolectric.buildService(Notificador.class, arranque).create().startCommand(0, 1).get();
        // The service's work is not over when startCommand returns, so the test holds until the
        // service has stopped itself.
        esperar(() -> shadowOf(servicio).isStoppedBySelf());
        List<Notification> avisos = shadowOf((NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // null means nothing was posted, which is how the unticked-day case is checked. Callers
        // that fire more than once clear earlier notices with cancelAll.
        return avisos.isEmpty() ? null : avisos.get(0);
    }

    private void rearmadaParaManana() {
        // The next alarm must be at 07:30, later than now and aimed at Notificador. Its trigger
        // time must also equal the stored proximaAlarma, which the boot test relies on.
        ShadowAlarmManager.ScheduledAlarm siguiente = alarmas.getNextScheduledAlarm();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(siguiente.getTriggerAtMs());
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertTrue(siguiente.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(Notificador.class.getName(), shadowOf(siguiente.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(siguiente.getTriggerAtMs(), perfil().getLong("proximaAlarma", 0));
    }

    @Test
    public void laAlarmaAvisaDeLaLluviaCercaYSeRearma() throws Exception {
        // A 19 m. altitude under a 1500 snow level keeps the rain sound fuerte rather than nieve.
        lugar("Bilbao", "48001", "19 m.", "1500");
        Notification aviso = sonar(programar(true));
        assertEquals("Info Lluvia", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Está lloviendo fuerte cerca. Es una nube mediana.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.medianamucha, aviso.icon);
        assertEquals(Uri.parse("android.resource://mpds.infolluvia/" + R.raw.fuerte), aviso.sound);
        assertEquals(Infolluvia.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        rearmadaParaManana();
    }

    @Test
    public void reglasDeLaAlarma() throws Exception {
        // Above the snow level the sound is snow's.
        lugar("Navacerrada", "28491", "1203 m.", "1000");
        // The snow sound is chosen even though the text reports no rain nearby.
        Notification aviso = sonar(programar(true));
        assertEquals(Uri.parse("android.resource://mpds.infolluvia/" + R.raw.nieve), aviso.sound);
        assertEquals("No está lloviendo cerca.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ((NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // A day not ticked: no notice, but tomorrow's alarm is set.
        assertNull(sonar(programar(false)));
        rearmadaParaManana();

        // No radar image for the saved code.
        lugar("Madrid", "99999", "657 m.", "1400");
        aviso = sonar(programar(true));
        assertEquals("No se han obtenido datos actualizados de Info Lluvia.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A transparent patch in the radar image is no rain; the rain on it still counts.
        servidor.datos.put("lluvia", List.of("ss|0|0|60|00000000|0|0", "ss|10|-5|20|FFFEFF00|1|0"));
        lugar("Bilbao", "48001", "19 m.", "1500");
        aviso = sonar(programar(true));
        assertEquals("Está lloviendo fuerte cerca. Es una nube mediana.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The radar page lists no latest frame yet: no data, and still re-armed.
        servidor.imagenesRadar = 12;
        aviso = sonar(programar(true));
        assertEquals("No se han obtenido datos actualizados de Info Lluvia.", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        rearmadaParaManana();
    }

    @Test
    public void alArrancarElDispositivoSeRearmaLaAlarma() {
        // Hour and minute are stored as strings, and rearmadaParaManana later expects them to give
        // 07:30.
        perfil().edit().putString("horaAlarma", "7").putString("minutoAlarma", "30").commit();
        // 3600000 ms is one hour.
        long dentroDeUnaHora = System.currentTimeMillis() + 3600000;
        perfil().edit().putLong("proximaAlarma", dentroDeUnaHora).commit();
        // setPackage makes the broadcast reach only this app's receivers.
        contexto().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(contexto().getPackageName()));
        esperar(() -> alarmas.peekNextScheduledAlarm() != null);
        // A future saved time is scheduled exactly as stored, and no service is started.
        assertEquals(dentroDeUnaHora, alarmas.getNextScheduledAlarm().getTriggerAtMs());
        assertNull(shadowOf((android.app.Application) contexto()).getNextStartedService());

        // A saved alarm already past: tomorrow at the same time, stored, and the service started.
        perfil().edit().putLong("proximaAlarma", System.currentTimeMillis() - 1000).commit();
        contexto().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(contexto().getPackageName()));
        esperar(() -> alarmas.peekNextScheduledAlarm() != null);
        rearmadaParaManana();
        // In the past case Notificador is started by action name rather than by component.
        assertEquals("mpds.infolluvia.Notificador", shadowOf((android.app.Application) contexto()).getNextStartedService().getAction());

        // Notifications off: nothing is set.
        perfil().edit().putString("notificaciones", "N").commit();
        contexto().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(contexto().getPackageName()));
        esperar(() -> true);
        assertNull(alarmas.peekNextScheduledAlarm());
    }

    /**
     * The view Robolectric built for the widget's latest RemoteViews, so each lookup sees the
     * current state.
     */
    private static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(contexto())).getViewFor(id);
    }

    private static String textoWidget(int id, int vista) {
        return ((TextView) widget(id).findViewById(vista)).getText().toString();
    }

    /** Creates the widget, as the home screen does, and waits for its refresh to end. */
    private int crearWidget() {
        ShadowAppWidgetManager gestor = shadowOf(AppWidgetManager.getInstance(contexto()));
        int id = gestor.createWidget(MiWidget.class, R.layout.miwidget0);
        // Right after creation, before the refresh ends, the widget shows the updating text and a
        // Cancel label in the percentage field.
        assertEquals("\nActualizando", textoWidget(id, R.id.tvActualizado));
        assertEquals("Cancelar", textoWidget(id, R.id.tvPorcentaje));
        // The refresh is over when either the updated layout (actualizar) or the settings button
        // (btnConfig) appears.
        esperar(() -> widget(id).findViewById(R.id.actualizar) != null || widget(id).findViewById(R.id.btnConfig) != null);
        return id;
    }

    @Test
    public void elWidgetMuestraLaProbabilidadDeLluvia() {
        lugar("Bilbao", "48001", "19 m.", "1500");
        long antes = System.currentTimeMillis();
        int id = crearWidget();
        assertEquals("94%", textoWidget(id, R.id.tvPorcentaje));
        assertEquals("Probabilidad de lluvia\nBilbao", textoWidget(id, R.id.tvProbabilidad));
        assertTrue(textoWidget(id, R.id.tvActualizado).startsWith("Actualizado:\n"));
        assertEquals(R.drawable.medianamucha, shadowOf(((ImageView) widget(id).findViewById(R.id.imPorcentaje)).getDrawable()).getCreatedFromResId());
        assertEquals(94, perfil().getInt("porcentajeGuardado", 0));
        // Rising from the 50% default to 65% or more: next refresh in an hour.
        ShadowAlarmManager.ScheduledAlarm siguiente = alarmas.getNextScheduledAlarm();
        // antes and the time now bound the trigger to one hour after the refresh, whenever it ran
        // between them.
        assertTrue(siguiente.getTriggerAtMs() >= antes + 3600000 && siguiente.getTriggerAtMs() <= System.currentTimeMillis() + 3600000);
        assertEquals("mpds.infolluvia.ACTUALIZAR_WIDGET", shadowOf(siguiente.operation).getSavedIntent().getAction());
        // Exactly one sound, the heavy one, was played for 94%.
        assertEquals(List.of(DataSource.toDataSource("android.resource://mpds.infolluvia/" + R.raw.fuerte)), sonidos);
    }

    @Test
    public void reglasDelWidget() {
        // No place saved: the settings and refresh buttons.
        int id = crearWidget();
        assertTrue(widget(id).findViewById(R.id.btnActualizar) != null);

        // Falling, still at 65% or more: two hours; notifications off: silent.
        lugar("Bilbao", "48001", "19 m.", "1500");
        perfil().edit().putInt("porcentajeGuardado", 99).putString("notificaciones", "N").commit();
        long antes = System.currentTimeMillis();
        id = crearWidget();
        long siguiente = alarmas.getNextScheduledAlarm().getTriggerAtMs();
        // 7200000 ms is two hours, checked with the same window as the one-hour case.
        assertTrue(siguiente >= antes + 7200000 && siguiente <= System.currentTimeMillis() + 7200000);
        assertTrue(sonidos.isEmpty());

        // No rain, from a low saved value long ago: one less, twelve hours.
        lugar("Murcia", "30001", "43 m.", "");
        // ultimaActualizacion of 1 puts the last update at the start of the epoch, so it counts as
        // long ago.
        perfil().edit().putInt("porcentajeGuardado", 10).putLong("ultimaActualizacion", 1).commit();
        antes = System.currentTimeMillis();
        id = crearWidget();
        assertEquals("9%", textoWidget(id, R.id.tvPorcentaje));
        siguiente = alarmas.getNextScheduledAlarm().getTriggerAtMs();
        // 43200000 ms is twelve hours.
        assertTrue(siguiente >= antes + 43200000 && siguiente <= System.currentTimeMillis() + 43200000);

        // A tap on refresh while the next refresh is far off is manual; cancel redraws the saved values.
        Intent cancelar = new Intent("mpds.infolluvia.CANCELAR_WIDGET").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Delivered by calling onReceive directly. The widget id extra picks which widget is
        // redrawn.
        new MiWidget().onReceive(contexto(), cancelar);
        assertEquals("9%", textoWidget(id, R.id.tvPorcentaje));
        assertEquals("Probabilidad de lluvia\nMurcia", textoWidget(id, R.id.tvProbabilidad));

        // One update for two widgets: each gets the heaviest rain, 100%, which sounds as heavy rain.
        servidor.datos.put("lluvia", List.of("ss|0|0|45|FFFEFF00|0|0"));
        lugar("Bilbao", "48001", "19 m.", "1500");
        perfil().edit().putString("notificaciones", "S").commit();
        for (int otro : shadowOf(AppWidgetManager.getInstance(contexto())).createWidgets(MiWidget.class, R.layout.miwidget0, 2)) {
            esperar(() -> widget(otro).findViewById(R.id.actualizar) != null);
            assertEquals("100%", textoWidget(otro, R.id.tvPorcentaje));
        }
        DataSource fuerte = DataSource.toDataSource("android.resource://mpds.infolluvia/" + R.raw.fuerte);
        // One heavy sound per widget, two in all.
        assertEquals(List.of(fuerte, fuerte), sonidos);
    }
}
