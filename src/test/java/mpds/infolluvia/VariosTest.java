/*
 * Robolectric tests that start the app's activities against the test web server held in servidor,
 * whose registros and peticiones hold the notice-server ids and the requests made. They cover four
 * things: registering with the notice server and showing a pushed notice, the share button, the
 * promotion banner on six screens in Spanish and English, and dragging and pinching in the zoom
 * view. arrancar is the common entry point. It sets the profile's primera value to N and builds
 * Infolluvia through setup, so each call is a fresh start that reads the preferences left by the
 * one before. The notice test relies on that order: register, restart to update, drop the id,
 * restart to register again, then deliver a notice and show it.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The notice server and pushed notices, sharing, promotions, the zoom screen. */
public class VariosTest extends Prueba {

    /**
     * The preferences file named Infolluvia, from which the notice test reads back the
     * registration id, appVersion and the expiry time.
     */
    private static SharedPreferences registro() {
        return contexto().getSharedPreferences("Infolluvia", 0);
    }

    private static Infolluvia arrancar() {
        perfil().edit().putString("primera", "N").commit();
        return Robolectric.buildActivity(Infolluvia.class).setup().get();
    }

    @Test
    public void registroEnElServidorDeAvisosYAvisoRecibido() throws Exception {
        arrancar();
        // esperar is given the condition that marks registration as done, which is the id
        // appearing in the preferences. That id must then be a key the server recorded, and only
        // setRegId puts keys there.
        esperar(() -> registro().contains("registration_id"));
        String id = registro().getString("registration_id", "");
        assertTrue(servidor.registros.containsKey(id));
        assertEquals(1, registro().getInt("appVersion", 0));
        long caduca = registro().getLong("onServerExpirationTimeMs", 0) - System.currentTimeMillis();
        // Seven days are 7 × 86,400,000 = 604,800,000 ms. The lower bound of 604,000,000 leaves
        // 800,000 ms, about 13 minutes, for the time between storing the expiry and this check.
        assertTrue(caduca > 604000000L && caduca <= 604800000L);
        // The server keeps the tiempo sent with the id as text, so it is compared with the
        // profile's long turned into a string.
        assertEquals(servidor.registros.get(id), String.valueOf(perfil().getLong("tiempo", 0)));

        // A later start checks the id and updates it.
        arrancar();
        // With the id already stored, a second start must both ask about it through getRegId and
        // send the current tiempo through updateRegId. Paths are matched exactly, host included,
        // as the server logs them.
        esperar(() -> servidor.peticiones.contains("www.servicio-avisos.example/infolluvia/updateRegId.php?regId=" + id + "&tiempo=" + perfil().getLong("tiempo", 0)));
        assertTrue(servidor.peticiones.contains("www.servicio-avisos.example/infolluvia/getRegId.php?regId=" + id));

        // An id the server no longer knows is registered again.
        servidor.registros.remove(id);
        arrancar();
        // GoogleCloudMessaging.register returns a new random id on every call. So the removed id
        // coming back means the app sent its stored id again rather than asking for a new one.
        esperar(() -> servidor.registros.containsKey(id));

        // A pushed notice is shown once, at the next start.
        contexto().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(contexto().getPackageName())
                .putExtra("titulo", "Temporal").putExtra(Infolluvia.EXTRA_MESSAGE, "Llegan lluvias fuertes al norte."));
        // The broadcast carries the push action and targets the app's own package. The test waits
        // until the profile holds mensaje, and only the next start is checked for a dialog.
        esperar(() -> perfil().contains("mensaje"));
        arrancar();
        assertEquals("Temporal", shadowOf(dialogo()).getTitle().toString());
        assertEquals("Llegan lluvias fuertes al norte.", aviso());
        // reset forgets the dialog just shown, so the null after the following start proves the
        // notice was not shown a second time.
        ShadowDialog.reset();
        arrancar();
        assertEquals(null, dialogo());
    }

    @Test
    public void compartirLaAplicacion() {
        Infolluvia app = arrancar();
        app.findViewById(R.id.compartir).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT is the plain-text send carrying the
        // store link.
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals("Info Lluvia: https://play.google.com/store/apps/details?id=mpds.infolluvia", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Each screen's promotion: its text, image and link are one entry of Comun's tables. */
    private static void promociones(String idioma) throws Exception {
        for (Class<? extends Activity> pantalla : List.of(UltimaImagenActivity.class, FiltroDatosObservacionActivity.class, FiltroSatelitesActivity.class,
                FiltroContaminacionActivity.class, FiltroSateliteActivity.class, CuentaloActivity.class)) {
            Activity a = Robolectric.buildActivity(pantalla).setup().get();
            String texto = ((TextView) a.findViewById(R.id.tvPubli)).getText().toString();
            // k walks Comun's table until the entry matches the screen's text. For a screen
            // showing entry 2, k goes 0, 1, 2, and entries 1 and 2 are each checked to be
            // non-empty. Reaching an empty entry first means the text is not in the table, and the
            // message names the screen.
            int k = 0;
            while (!Comun.obtenerTextoPubli(idioma, k).equals(texto)) {
                assertFalse(pantalla.getSimpleName() + ": " + texto, Comun.obtenerTextoPubli(idioma, ++k).isEmpty());
            }
            ImageView imagen = a.findViewById(R.id.imPubli);
            // getIdentifier gives 0 when no drawable has the table's name, so a missing image
            // fails here and not in the comparison below.
            int recurso = a.getResources().getIdentifier(Comun.obtenerImagenPubli(idioma, k), "drawable", a.getPackageName());
            assertNotEquals(0, recurso);
            assertEquals(recurso, shadowOf(imagen.getDrawable()).getCreatedFromResId());
            // Tapping the image must open the same entry's link with ACTION_VIEW.
            imagen.performClick();
            Intent ver = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, ver.getAction());
            assertEquals(Comun.obtenerUrlPubli(idioma, k), ver.getDataString());
        }
    }

    /**
     * Runs under the es-rES qualifiers so the screens pick the ES table; the English test keeps
     * Robolectric's default locale.
     */
    @Test
    @Config(qualifiers = "es-rES")
    public void promocionesEnEspanol() throws Exception {
        promociones("ES");
    }

    @Test
    public void promocionesEnIngles() throws Exception {
        promociones("EN");
    }

    @Test
    public void zoomConPellizcoYArrastre() {
        ZoomActivity z = Robolectric.buildActivity(ZoomActivity.class, new Intent(contexto(), ZoomActivity.class)).setup().get();
        TouchImageView vista = z.findViewById(R.id.ZoomView);
        // With no extras in the intent, the view shows the ejemplo drawable.
        assertEquals(R.drawable.ejemplo, shadowOf(vista.getDrawable()).getCreatedFromResId());
        float[] antes = valores(vista);

        // A one-finger drag from (100, 100) to (130, 150) must shift the translation by exactly 30
        // and 50 and leave the scale unchanged.
        long t = SystemClock.uptimeMillis();
        vista.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        vista.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 130, 150, 0));
        vista.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 130, 150, 0));
        float[] movida = valores(vista);
        assertEquals(antes[Matrix.MTRANS_X] + 30, movida[Matrix.MTRANS_X], 0.01);
        assertEquals(antes[Matrix.MTRANS_Y] + 50, movida[Matrix.MTRANS_Y], 0.01);
        assertEquals(antes[Matrix.MSCALE_X], movida[Matrix.MSCALE_X], 0.0001);

        t = SystemClock.uptimeMillis();
        vista.onTouchEvent(dosDedos(t, t, MotionEvent.ACTION_DOWN, 150, 150));
        // The action carries pointer index 1 in its index bits, so the second finger is the one
        // coming down.
        vista.onTouchEvent(dosDedos(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250));
        // Each move spreads the fingers by 40. The gap grows from 100 to 140, 180 and so on,
        // reaching 300 after five moves, three times the start. The scale must end above 1.5 times
        // the value after the drag.
        for (int i = 1; i <= 5; i++) {
            vista.onTouchEvent(dosDedos(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 150 - 20 * i, 250 + 20 * i));
        }
        assertTrue(valores(vista)[Matrix.MSCALE_X] > movida[Matrix.MSCALE_X] * 1.5);
    }

    /**
     * All nine values of the view's image matrix, read through Matrix's MSCALE_X, MTRANS_X and
     * MTRANS_Y indexes.
     */
    private static float[] valores(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

    /** Two fingers at (150, a) and (150, b); with ACTION_DOWN only the first. */
    private static MotionEvent dosDedos(long inicio, long t, int accion, float a, float b) {
        // ACTION_DOWN carries only the first finger, because the second has not touched yet. Every
        // other action carries both fingers, with ids 0 and 1.
        int n = accion == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers share x = 150, so only the vertical gap between them changes.
            coords[i].x = 150;
            coords[i].y = i == 0 ? a : b;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(inicio, t, accion, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
