/*
 * Drives the radar screens reached from the main screen and checks the images, animation frames,
 * time labels and rain findings built from what the test server serves. Each test opens Infolluvia
 * with the first run marked done (principal), taps a button, answers the data-use notice when it
 * appears, then runs the started activities in order with recorrer and abrir. animar downloads the
 * frames, opens AnimacionActivity and stops its thread, so the test draws frames itself and reads
 * each label. Results are read from static state: Infolluvia.radar, which Prueba replaces before
 * each test, RegionalesActivity.imagen and AnimacionActivity.retardo.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The latest radar image, the radar, regional, satellite and air-quality animations, the rain analysis. */
public class RadarTest extends Prueba {

    /**
     * Ten minutes in milliseconds; a time rounded down to it predicts the latest radar label, e.g.
     * 12:37:10 gives 12:30.
     */
    private static final long SLOT = 600000;

    private static String hora(long ms, String patron) {
        SimpleDateFormat f = new SimpleDateFormat(patron);
        // UTC, since the labels are in GMT.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Infolluvia principal() {
        // primera "N" skips the first-use notice, so the main screen is usable at once.
        perfil().edit().putString("primera", "N").commit();
        return Robolectric.buildActivity(Infolluvia.class).setup().get();
    }

    /**
     * Sets the don't-ask box to the given state and accepts the notice; ticked stores
     * avisarConsumo "N".
     */
    private static void aceptarAviso(boolean noVolverAAvisar) {
        ((CheckBox) dialogo().findViewById(R.id.cbDatos)).setChecked(noVolverAAvisar);
        dialogo().findViewById(R.id.aceptar).performClick();
    }

    /** Downloads the frames the screen asked for and opens the animation, as the app does. */
    private static Animacion animar(Activity origen) throws Exception {
        recorrer(origen);
        AnimacionActivity a = abrir(origen);
        // With the thread stopped, frames advance only as the test draws them.
        a.stopThread();
        // The Animacion view is the first child of the content root.
        return (Animacion) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The label the animation should show for an image: its UTC time, read from the file name. */
    private static String etiquetaDe(String url) {
        String nombre = url.substring(url.lastIndexOf('/') + 1);
        // Characters 8 to 11 of the file name are hour and minute: a name whose characters 8 to 11
        // read 1230 gives "Imagen de las 12:30h. GMT".
        return "Imagen de las " + nombre.substring(8, 10) + ":" + nombre.substring(10, 12) + "h. GMT";
    }

    /** The time labels of the next n frames drawn. */
    private static List<String> etiquetas(Animacion v, int n) {
        // The canvas only gives draw a target of the view's size; the pixels drawn are not
        // checked.
        Canvas lienzo = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each draw shows the next frame and sets horaImagen to its label.
            v.draw(lienzo);
            l.add(v.horaImagen);
        }
        return l;
    }

    @Test
    public void ultimaImagenDelRadarConSuHora() throws Exception {
        // The label is read between these two instants, so it matches one of the two rounded slots
        // even when the run crosses a ten-minute boundary.
        long antes = System.currentTimeMillis() / SLOT * SLOT;
        Infolluvia app = principal();
        app.findViewById(R.id.mapa).performClick();
        // recorrer runs the screen the map button started; then the latest-image screen opens and
        // recorrer runs its download.
        recorrer(app);
        UltimaImagenActivity ui = abrir(app);
        recorrer(ui);
        long despues = System.currentTimeMillis() / SLOT * SLOT;
        String etiqueta = texto(ui, R.id.ultimaImagen);
        assertTrue(etiqueta, Arrays.asList("Radar " + hora(antes, "HH:mm") + "h.GMT", "Radar " + hora(despues, "HH:mm") + "h.GMT").contains(etiqueta));
        Bitmap imagen = ((BitmapDrawable) ((ImageView) ui.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // The image is scaled to a square whose side is the display's shorter side.
        int lado = Math.min(ui.getWindowManager().getDefaultDisplay().getWidth(), ui.getWindowManager().getDefaultDisplay().getHeight());
        assertEquals(lado, imagen.getWidth());
        assertEquals(lado, imagen.getHeight());
        // The national radar's green cell sits at (180, 160) of the 480x530 image.
        assertEquals(0xFF00C000, imagen.getPixel(180 * lado / 480, 160 * lado / 530));
    }

    @Test
    public void sinConexionNoHayImagen() throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.mapa).performClick();
        recorrer(app);
        UltimaImagenActivity ui = abrir(app);
        // Proxy port 1 is set before the download runs, so the image fetch fails.
        System.setProperty("http.proxyPort", "1");
        recorrer(ui);
        assertEquals("No ha sido posible obtener los datos en este momento.", aviso());
        assertEquals("Última imagen no disponible", texto(ui, R.id.ultimaImagen));
    }

    @Test
    public void animacionNacionalConAvisoDeConsumo() throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.animacion).performClick();
        aceptarAviso(true);
        assertEquals("N", perfil().getString("avisarConsumo", ""));
        Animacion v = animar(app);
        List<Bitmap> mapas = Infolluvia.radar.getMapasRadar();
        assertEquals(24, mapas.size());
        // Oldest first: the green cell drifts 2 px right and 1 px down each frame.
        assertEquals(0xFF00C000, mapas.get(23).getPixel(180, 160));
        // 23 frames before the latest: 23 × 2 = 46 px left and 23 × 1 = 23 px up.
        assertEquals(0xFF00C000, mapas.get(0).getPixel(180 - 46, 160 - 23));
        assertNotEquals(0xFF00C000, mapas.get(0).getPixel(180 + 30, 160));

        List<String> urls = Infolluvia.radar.getUrlsRadar();
        String ultima = etiquetaDe(urls.get(23));
        // 26 draws cover the 24 frames and two more; the 25th and 26th both show the latest, so
        // the animation stays on it once reached.
        List<String> vistas = etiquetas(v, 26);
        assertEquals(ultima, vistas.get(25));
        assertEquals(ultima, vistas.get(24));
        for (int i = 1; i < vistas.size() && !vistas.get(i - 1).equals(ultima); i++) {
            // Labels rise until the latest; a 23:5x label may be followed by an earlier one, as
            // the hours pass midnight.
            assertTrue(vistas.get(i - 1).compareTo(vistas.get(i)) < 0 || vistas.get(i - 1).startsWith("Imagen de las 23:5"));
        }

        // The repeat box starts over at the oldest frame; the slider's ends snap to 2000 and 10 ms.
        Drawable repetir = campo(v, "repetirImg");
        Drawable pista = campo(v, "fondoVelocidad");
        // Touching the repeat box restarts from the oldest frame, seen within the next two draws.
        tocar(v, repetir.getBounds().centerX(), repetir.getBounds().centerY());
        List<String> otra = etiquetas(v, 2);
        assertTrue(otra.toString(), otra.contains(etiquetaDe(urls.get(0))));
        // Touches land 3 px inside each end of the speed track.
        tocar(v, pista.getBounds().left + 3, pista.getBounds().centerY());
        assertEquals(2000, AnimacionActivity.retardo);
        tocar(v, pista.getBounds().right - 3, pista.getBounds().centerY());
        assertEquals(10, AnimacionActivity.retardo);

        // Leaving clears the frames; the warning is not shown again.
        ((AnimacionActivity) v.getContext()).onStop();
        assertNull(Infolluvia.radar.getMapasRadar());
        Dialog antes = dialogo();
        app.findViewById(R.id.animacion).performClick();
        // No new dialog appears; the request made instead carries procedencia "animacion".
        assertSame(antes, dialogo());
        assertEquals("animacion", shadowOf(app).getNextStartedActivity().getStringExtra("procedencia"));
    }

    private static Drawable campo(Animacion v, String nombre) throws Exception {
        // repetirImg and fondoVelocidad are read by reflection to get their bounds.
        java.lang.reflect.Field f = Animacion.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return (Drawable) f.get(v);
    }

    private static void tocar(Animacion v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at (x, y) with no preceding ACTION_DOWN.
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void animacionDeUnaZona() throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.regionalesAnimacion).performClick();
        aceptarAviso(false);
        // Left unticked: the default read here is "S", so the value is absent or "S", never "N".
        assertEquals("S", perfil().getString("avisarConsumo", "S"));
        RegionalesActivity zonas = abrir(app);
        GridView rejilla = zonas.findViewById(R.id.GridOpciones);
        // Position 7 of the zone grid is Madrid, as the result's nombre shows.
        rejilla.performItemClick(null, 7, 7);
        devolver(app, zonas);
        assertEquals("Madrid", shadowOf(zonas).getResultIntent().getStringExtra("nombre"));
        Animacion v = animar(app);
        List<String> urls = Infolluvia.radar.getUrlsRadarRegionales();
        assertEquals(24, urls.size());
        // The latest frame's URL ends with the zone's suffix.
        assertTrue(urls.get(23).endsWith("_r8ma.gif"));
        // Madrid's cell, 70 px east of the centre, in the latest frame.
        assertEquals(0xFF0094FC, Infolluvia.radar.getMapasRadar().get(23).getPixel(310, 240));
        assertTrue(etiquetas(v, 25).contains(etiquetaDe(urls.get(23))));
    }

    /** Opens the regional analysis for a zone and returns the findings listed. */
    private static List<String> analizar(int zona, List<Integer> iconos) throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.regionales).performClick();
        // The regionales button starts a screen that recorrer runs before RegionalesActivity
        // opens.
        recorrer(app);
        RegionalesActivity r = abrir(app);
        ((GridView) r.findViewById(R.id.GridOpciones)).performItemClick(null, zona, zona);
        // Tapping a zone starts the analysis in the background; the results list exists only once
        // it is done.
        esperar(() -> r.findViewById(R.id.LstResultados) != null);
        ListView lista = r.findViewById(R.id.LstResultados);
        List<String> hallazgos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            hallazgos.add((String) lista.getAdapter().getItem(i));
            // Each row view is built to read the resource id of its icon.
            ImageView icono = lista.getAdapter().getView(i, null, lista).findViewById(R.id.imResultado);
            iconos.add(shadowOf(icono.getDrawable()).getCreatedFromResId());
        }
        TouchImageView zoom = r.findViewById(R.id.ZoomView);
        // The zoom view shows the very bitmap held in RegionalesActivity.imagen, the marked copy.
        assertSame(RegionalesActivity.imagen, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
        return hallazgos;
    }

    @Test
    public void analisisDeLluviaDeUnaZona() throws Exception {
        List<Integer> iconos = new ArrayList<>();
        assertEquals(Arrays.asList("Está lloviendo moderadamente cerca. Es una nube grande.", "Está lloviendo débilmente lejos. Es una nube mediana."),
                analizar(0, iconos));
        assertEquals(Arrays.asList(R.drawable.grandemedio, R.drawable.medianapoca), iconos);
        // The marked copy: the inner ring in gray.
        assertEquals(0xFF888888, RegionalesActivity.imagen.getPixel(240 + 30, 240 + 32));
    }

    @Test
    public void reglasDelAnalisis() throws Exception {
        // Another cell in the data, another finding.
        servidor.datos.put("lluvia", Arrays.asList("co|0|0|6|FFFEFF00|0|0", "co|0|75|20|FFFE0000|0|0"));
        List<Integer> iconos = new ArrayList<>();
        assertEquals(Arrays.asList("Está lloviendo fuerte cerca. Es una nube pequeña.", "Está lloviendo torrencialmente a más de 50 kms. Es una nube mediana."),
                analizar(0, iconos));
        assertEquals(Arrays.asList(R.drawable.pequemucha, R.drawable.medianamucha), iconos);
        // A zone without cells.
        iconos.clear();
        // A zone with no records gives a single finding with the sun icon.
        assertEquals(Arrays.asList("No está lloviendo."), analizar(9, iconos));
        assertEquals(Arrays.asList(R.drawable.sol), iconos);
    }

    @Test
    public void animacionDeSatelite() throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.satelites).performClick();
        FiltroSatelitesActivity filtro = abrir(app);
        filtro.findViewById(R.id.infrarroja).performClick();
        // Infrared shows the data-use notice, accepted with don't-ask ticked.
        aceptarAviso(true);
        assertEquals("N", perfil().getString("avisarConsumo", ""));
        Animacion v = animar(filtro);
        List<String> urls = Infolluvia.radar.getUrlsSatelite();
        assertEquals(24, urls.size());
        // The first frame's URL carries _sinf.gif, the infrared suffix.
        assertTrue(urls.get(0).endsWith("_sinf.gif"));
        assertTrue(etiquetas(v, 25).contains(etiquetaDe(urls.get(23))));

        // Don't ask again: visible goes straight to its jpg frames.
        Dialog antes = dialogo();
        filtro.findViewById(R.id.visible).performClick();
        // With avisarConsumo "N" the visible button skips the notice: the latest dialog is still
        // the earlier one.
        assertSame(antes, dialogo());
        animar(filtro);
        assertTrue(Infolluvia.radar.getUrlsSatelite().get(23).endsWith("_svis.jpg"));
        // The 24 jpg frames replace the infrared ones in getMapasRadar.
        assertEquals(24, Infolluvia.radar.getMapasRadar().size());
    }

    @Test
    public void animacionDeContaminacion() throws Exception {
        Infolluvia app = principal();
        app.findViewById(R.id.contaminacion).performClick();
        FiltroContaminacionActivity filtro = abrir(app);
        filtro.findViewById(R.id.no2).performClick();
        aceptarAviso(false);
        Animacion v = animar(filtro);
        assertEquals(24, Infolluvia.radar.getMapasRadar().size());
        // Day of the month in UTC, as in the labels.
        String dia = hora(System.currentTimeMillis(), "dd");
        List<String> vistas = etiquetas(v, 25);
        // Hourly frames of today from 00:00 to 23:00, so 25 draws reach both ends.
        assertTrue(vistas.toString(), vistas.contains("NO2 para día " + dia + ", 00:00 h. GMT"));
        assertTrue(vistas.contains("NO2 para día " + dia + ", 23:00 h. GMT"));

        // FiltroSateliteActivity is the same screen.
        FiltroSateliteActivity igual = Robolectric.buildActivity(FiltroSateliteActivity.class).setup().get();
        igual.findViewById(R.id.o3columna).performClick();
        aceptarAviso(true);
        assertEquals("N", perfil().getString("avisarConsumo", ""));
        // The same layout ids work there, and o3columna gives its own label.
        assertTrue(etiquetas(animar(igual), 25).contains("O3 en columna para día " + dia + ", 12:00 h. GMT"));
    }
}
