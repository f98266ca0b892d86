/*
 * Drives the main screen and the settings screen through Robolectric, checking forecasts, the
 * first-run notice, alarm scheduling and automatic location against what the test server answers.
 * Each test seeds the "perfil" preferences (perfilGuardado) and, where needed, the last GPS fix
 * (posicion), builds an activity, then walks every activity it starts with abrir, devolver and
 * recorrer from Prueba, so background lookups finish before views are read. Some tests first
 * rewrite servidor.datos to change the server's answers. Assertions read preferences as well as
 * views, since the app keeps its forecast, codes and choices there.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

/** The main screen's forecast, the first run, the settings and automatic location. */
public class PrediccionTest extends Prueba {

    /**
     * Stores a profile as if the first run were over: primera "N" skips the first-use notice, and
     * diaCalculoPrediccion 0 never equals today, so the main screen fetches a fresh forecast on
     * start.
     */
    private static void perfilGuardado(String localidad, String codigo, String lat, String lng) {
        // commit rather than apply, so the values are written before the activity built next reads
        // them.
        perfil().edit().putString("primera", "N").putString("localizacion", localidad).putString("cpAemet", codigo)
                .putString("latitud", lat).putString("longitud", lng).putInt("diaCalculoPrediccion", 0).commit();
    }

    /**
     * Sets the last known GPS fix, stamped with the current time, that the app reads when it
     * locates the user.
     */
    private static void posicion(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Opens the locality screen origen asked for, lets its lookup run and hands its result back. */
    private static void localizar(Activity origen) throws Exception {
        ObtenerLocalizacion loc = abrir(origen);
        recorrer(loc);
        devolver(origen, loc);
    }

    /**
     * The resource id the ImageView's drawable was built from, comparable with R.drawable ids.
     */
    private static int icono(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Today as the app stores the day of its last forecast: yyyymmdd. */
    private static int hoy() {
        // The yyyyMMdd digits parsed as an int, so it compares directly with the int the app saves
        // under diaCalculoPrediccion.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    @Test
    public void laPantallaPrincipalTraeYGuardaLaPrediccionDelDia() throws Exception {
        perfilGuardado("Navacerrada", "28093", "40.7290", "-4.0139");
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        // recorrer runs the activity the main screen started for its lookup and feeds the result
        // back; the views are only filled after that.
        recorrer(app);
        assertEquals("Navacerrada \n (1203 m.)", texto(app, R.id.tvLocalidad));
        assertEquals("4º", texto(app, R.id.tvPredMaxHoy));
        assertEquals("-3º", texto(app, R.id.tvPredMinHoy));
        assertEquals("2º", texto(app, R.id.tvPredMaxManana));
        assertEquals("-4º", texto(app, R.id.tvPredMinManana));
        assertEquals(R.drawable.i73, icono(app, R.id.imPredHoyDia));
        assertEquals(R.drawable.i73, icono(app, R.id.imPredHoyNoche));
        assertEquals(R.drawable.i71, icono(app, R.id.imPredMananaDia));
        assertEquals(R.drawable.i72n, icono(app, R.id.imPredMananaNoche));
        // Sunrise and sunset times change with the day, so only their shape is checked.
        assertTrue(texto(app, R.id.tvSolSale).matches("Sol sale: \\s?\\d+:\\d\\d AM   Sol se pone: \\s?\\d+:\\d\\d PM "));
        // 1203 m is above the 1000 m snow level: the snow line shows in red.
        assertEquals("Cota de Nieve: 1000m.", texto(app, R.id.tvCotaNieve));
        assertEquals(0xFFFF0000, ((ColorDrawable) app.findViewById(R.id.tvCotaNieve).getBackground()).getColor());
        // The fetched figures are also kept in perfil, and the day set to today is what lets a
        // later start skip the fetch.
        assertEquals("4", perfil().getString("maxHoy", ""));
        assertEquals("1203 m.", perfil().getString("altitud", ""));
        assertEquals("73", perfil().getString("predHoyDia", ""));
        assertEquals(hoy(), perfil().getInt("diaCalculoPrediccion", 0));
    }

    @Test
    public void reglasDeLaPantallaPrincipal() throws Exception {
        // Below its snow level the line shows without red; the data decides the figures.
        servidor.datos.put("predicciones", Arrays.asList("28079|1400|11|12n|21|9|12|14n|23|10"));
        perfilGuardado("Madrid", "28079", "40.4168", "-3.7038");
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        recorrer(app);
        assertEquals("21º", texto(app, R.id.tvPredMaxHoy));
        assertEquals("Cota de Nieve: 1400m.", texto(app, R.id.tvCotaNieve));
        // Madrid's altitude, 657 m as sinLocalidadSeUsaMadrid shows, is under 1400, so no
        // background is set.
        assertNull(app.findViewById(R.id.tvCotaNieve).getBackground());

        // Fetched today already: no fetch, the saved figures show.
        long peticiones = servidor.peticiones.stream().filter(p -> p.startsWith("www.aemet.es")).count();
        Infolluvia otra = Robolectric.buildActivity(Infolluvia.class).setup().get();
        // No started activity means no lookup screen was launched.
        assertNull(shadowOf(otra).getNextStartedActivity());
        assertEquals("21º", texto(otra, R.id.tvPredMaxHoy));
        assertEquals(peticiones, servidor.peticiones.stream().filter(p -> p.startsWith("www.aemet.es")).count());

        // A code the forecast service does not know: the connection notice, the forecast hidden.
        perfilGuardado("Madrid", "99999", "40.4168", "-3.7038");
        // perfilGuardado reset the day to 0, so this start fetches again even though today's
        // forecast was saved above.
        Infolluvia fallo = Robolectric.buildActivity(Infolluvia.class).setup().get();
        recorrer(fallo);
        assertEquals("Ha habido un error de conexión o no tienes los datos activados.", aviso());
        // The locality shows without the altitude part that a successful fetch adds.
        assertEquals("Madrid", texto(fallo, R.id.tvLocalidad));
        assertEquals(View.GONE, fallo.findViewById(R.id.lyPrediccion).getVisibility());
    }

    @Test
    public void primerUsoDelAvisoALaPrediccionDeDondeEstas() throws Exception {
        // A fix near Zaragoza; with no saved profile, the first-run notice appears on start.
        posicion(41.65, -0.88);
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        // The first-run notice offers no cancel button.
        assertEquals(View.GONE, dialogo().findViewById(R.id.cancelar).getVisibility());
        dialogo().findViewById(R.id.aceptar).performClick();
        // Accepting marks the first run done before any locality is found.
        assertEquals("N", perfil().getString("primera", ""));
        // Finds Zaragoza from the fix; the recorrer after it fetches Zaragoza's forecast.
        localizar(app);
        recorrer(app);
        assertEquals("Zaragoza \n (199 m.)", texto(app, R.id.tvLocalidad));
        assertEquals("11º", texto(app, R.id.tvPredMaxHoy));
        assertEquals("Zaragoza", perfil().getString("localizacion", ""));
        assertEquals("50297", perfil().getString("cpAemet", ""));
    }

    @Test
    public void sinLocalidadSeUsaMadrid() throws Exception {
        // No GPS fix is set in this test.
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        dialogo().findViewById(R.id.aceptar).performClick();
        ObtenerLocalizacion loc = abrir(app);
        // Leaving the locality screen with back, without a result, makes the app fall back to
        // Madrid.
        loc.onBackPressed();
        devolver(app, loc);
        recorrer(app);
        assertEquals("Madrid \n (657 m.)", texto(app, R.id.tvLocalidad));
        assertEquals("28079", perfil().getString("cpAemet", ""));
    }

    /**
     * Taps the settings button and starts the ConfiguracionActivity it asked for.
     */
    private static ConfiguracionActivity configuracion(Infolluvia app) throws Exception {
        app.findViewById(R.id.conf).performClick();
        return abrir(app);
    }

    /** Picks the locality from the settings' list, as the user does; returns the list shown. */
    private static String[] elegirLocalidad(ConfiguracionActivity conf, String localidad) {
        android.app.AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        conf.findViewById(R.id.btLocalizacion).performClick();
        // The list dialog may appear only after background work, so this waits until a dialog
        // other than the earlier one is the latest.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
        String[] lista = conf.getResources().getStringArray(R.array.municipios);
        // clickOnItem takes a position, found here in R.array.municipios, the array the list
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(lista).indexOf(localidad));
        assertEquals(localidad, texto(conf, R.id.tvLocalizacion));
        return lista;
    }

    @Test
    public void guardarConOtraLocalidadProgramaLaAlarmaYTraeSuPrediccion() throws Exception {
        perfilGuardado("Madrid", "28079", "40.4168", "-3.7038");
        // Today's forecast counts as fetched, so the main screen starts nothing and the next
        // started activity is the settings screen.
        perfil().edit().putInt("diaCalculoPrediccion", hoy()).commit();
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        ConfiguracionActivity conf = configuracion(app);
        String[] lista = elegirLocalidad(conf, "Valencia");
        // The app's list must equal the first field of each non-comment line of the server's
        // municipios file.
        assertEquals(Files.readAllLines(Paths.get("stubs/datos/municipios.txt")).stream().filter(l -> !l.startsWith("#"))
                .map(l -> l.split("\\|")[0]).collect(Collectors.toList()), Arrays.asList(lista));
        TimePicker hora = conf.findViewById(R.id.tpAlarma);
        // 7:15 with Saturday ticked; the flags below then read s "S" and d "N".
        hora.setCurrentHour(7);
        hora.setCurrentMinute(15);
        ((CheckBox) conf.findViewById(R.id.sabado)).setChecked(true);
        conf.findViewById(R.id.guardar).performClick();

        ShadowAlarmManager alarmas = shadowOf((AlarmManager) contexto().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getNextScheduledAlarm();
        Calendar cuando = Calendar.getInstance();
        cuando.setTimeInMillis(alarma.getTriggerAtMs());
        assertEquals(7, cuando.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, cuando.get(Calendar.MINUTE));
        // The alarm is set for the next 7:15 whatever the weekday: less than 86400000 ms, one day,
        // ahead.
        assertTrue(alarma.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarma.getTriggerAtMs() < System.currentTimeMillis() + 86400000L);
        // The alarm's PendingIntent targets Notificador.
        assertEquals(Notificador.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("S", perfil().getString("s", ""));
        assertEquals("N", perfil().getString("d", ""));

        // Saving with a new locality starts a lookup screen; recorrer runs it and returns its
        // result to settings, which then writes the locality and its two codes.
        recorrer(conf);
        assertEquals("Valencia", perfil().getString("localizacion", ""));
        assertEquals("46001", perfil().getString("cp", ""));
        assertEquals("46250", perfil().getString("cpAemet", ""));
        // Settings finishes and its result reaches the main screen, which then shows Valencia's
        // forecast.
        devolver(app, conf);
        assertEquals("Valencia \n (15 m.)", texto(app, R.id.tvLocalidad));
        assertEquals("18º", texto(app, R.id.tvPredMaxHoy));

        // A locality whose forecast can't be had: the notice, and the saved one stays.
        servidor.datos.put("predicciones", servidor.datos.get("predicciones").stream().filter(l -> !l.startsWith("50297|")).collect(Collectors.toList()));
        conf = configuracion(app);
        elegirLocalidad(conf, "Zaragoza");
        conf.findViewById(R.id.guardar).performClick();
        recorrer(conf);
        assertEquals("Ha habido un error de conexión. No ha sido posible obtener la predicción para la localidad seleccionada", aviso());
        // The profile is unchanged: a new locality is saved only once its forecast is had.
        assertEquals("Valencia", perfil().getString("localizacion", ""));
        assertEquals("46250", perfil().getString("cpAemet", ""));
    }

    @Test
    public void reglasDeLaConfiguracion() throws Exception {
        // The alarm shadow, checked after each save.
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) contexto().getSystemService(Context.ALARM_SERVICE));
        // No locality chosen yet.
        perfil().edit().putString("primera", "N").commit();
        ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        conf.findViewById(R.id.guardar).performClick();
        assertEquals("Para activar la alarma debe seleccionar una localidad de referencia", aviso());
        // A save rejected by validation sets no alarm.
        assertNull(alarmas.peekNextScheduledAlarm());

        // No weekday ticked.
        perfil().edit().putString("localizacion", "Madrid").commit();
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        for (int dia : new int[] {R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado, R.id.domingo}) {
            ((CheckBox) conf.findViewById(dia)).setChecked(false);
        }
        conf.findViewById(R.id.guardar).performClick();
        assertEquals("Debe señalar al menos un día para la alarma", aviso());
        assertNull(alarmas.peekNextScheduledAlarm());
        // A rejected save writes no proximaAlarma either.
        assertFalse(perfil().contains("proximaAlarma"));

        // An hour already past today is moved to tomorrow; the same locality fetches nothing.
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        Calendar antes = Calendar.getInstance();
        // Two minutes before now: the alarm lands tomorrow, about 86400000 − 120000 = 86280000 ms
        // ahead, above the 86000000 bound, which leaves room for run time.
        antes.add(Calendar.MINUTE, -2);
        ((TimePicker) conf.findViewById(R.id.tpAlarma)).setCurrentHour(antes.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) conf.findViewById(R.id.tpAlarma)).setCurrentMinute(antes.get(Calendar.MINUTE));
        conf.findViewById(R.id.guardar).performClick();
        long cuando = alarmas.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(cuando > System.currentTimeMillis() + 86000000L);
        // The locality is still Madrid, so no lookup screen starts and settings just finishes.
        assertNull(shadowOf(conf).getNextStartedActivity());
        assertTrue(conf.isFinishing());

        // Notifications off cancel it, in a new process too.
        ConfiguracionActivity.notificador = null;
        RecibidorArranque.notificador = null;
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ((CheckBox) conf.findViewById(R.id.cbNotificaciones)).setChecked(false);
        conf.findViewById(R.id.guardar).performClick();
        assertNull(alarmas.peekNextScheduledAlarm());

        // Back asks before leaving.
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        // Back goes through onKeyDown, which shows a confirmation dialog instead of finishing.
        conf.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertFalse(conf.isFinishing());
        ((Button) dialogo().findViewById(R.id.aceptar)).performClick();
        assertTrue(conf.isFinishing());

        // Ticking automatic location shows the locality found there.
        posicion(37.39, -5.98);
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ((CheckBox) conf.findViewById(R.id.cbLocalizacionAutomatica)).setChecked(true);
        // Ticking the box made settings ask for the locality screen; localizar runs it with the
        // Seville fix and returns the result.
        localizar(conf);
        assertEquals("Sevilla", texto(conf, R.id.tvLocalizacion));
    }

    @Test
    public void localizacionAutomaticaCambiaDeLocalidadYTraeSuPrediccion() throws Exception {
        perfilGuardado("Madrid", "28079", "40.4168", "-3.7038");
        // With automatic location on, the main screen starts the locality lookup first; the
        // forecast fetch follows in recorrer.
        perfil().edit().putString("localizacionAutomatica", "S").commit();
        posicion(37.38, -5.99);
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        localizar(app);
        assertEquals("Sevilla", perfil().getString("localizacion", ""));
        recorrer(app);
        assertEquals("Sevilla \n (7 m.)", texto(app, R.id.tvLocalidad));
        assertEquals("20º", texto(app, R.id.tvPredMaxHoy));
        assertEquals("41091", perfil().getString("cpAemet", ""));
    }

    @Test
    public void unaPosicionSinLocalidad() throws Exception {
        perfilGuardado("Madrid", "28079", "40.4168", "-3.7038");
        perfil().edit().putString("localizacionAutomatica", "S").commit();
        // A point in the Atlantic, far from any locality in the list.
        posicion(45.0, -20.0);
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        localizar(app);
        assertEquals("No ha sido posible obtener la localidad donde estás", aviso());
        // A failed lookup keeps the saved locality.
        assertEquals("Madrid", perfil().getString("localizacion", ""));
    }
}
