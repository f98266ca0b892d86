package mpds.infolluvia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import servidor.ServidorWeb;

/** What the tests share: the stand-in web server, a fresh app state, and Android's hand-offs between screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    protected ServidorWeb servidor;

    @Before
    public void prepararApp() throws Exception {
        servidor = ServidorWeb.iniciar();
        Infolluvia.radar = new Radar();
        Infolluvia.datosPrediccion = new DatosPrediccion();
        Infolluvia.tipoAnimacion = "";
        UltimaImagenActivity.imagen = null;
        for (java.util.List<?> l : java.util.List.of(FiltroDatosObservacionActivity.listaDatosAyer, FiltroDatosObservacionActivity.listaDatosHoy,
                FiltroDatosObservacionActivity.listaDatosAntesdeAyer, FiltroDatosObservacionActivity.listaDatosHace2,
                FiltroDatosObservacionActivity.listaDatosHace3, FiltroDatosObservacionActivity.listaDatosHace4,
                FiltroDatosObservacionActivity.listaDatosHace5, FiltroDatosObservacionActivity.listaDatosHace6)) {
            l.clear();
        }
    }

    protected static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences perfil() {
        return contexto().getSharedPreferences("perfil", 0);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, as Android would, the activity that origen asked for last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T abrir(Activity origen) throws Exception {
        Intent pedido = shadowOf(origen).getNextStartedActivity();
        Class<T> clase = (Class<T>) Class.forName(pedido.getComponent().getClassName());
        return Robolectric.buildActivity(clase, pedido).setup().get();
    }

    /** Waits for hijo to finish and hands its result to origen. */
    protected static void devolver(Activity origen, Activity hijo) {
        esperar(hijo::isFinishing);
        shadowOf(origen).receiveResult(hijo.getIntent(), shadowOf(hijo).getResultCode(), shadowOf(hijo).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens what origen asked for, lets it finish and returns its result to origen. */
    protected static <T extends Activity> T recorrer(Activity origen) throws Exception {
        T hijo = abrir(origen);
        devolver(origen, hijo);
        return hijo;
    }

    protected static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest notice the app showed. */
    protected static String aviso() {
        return ((TextView) dialogo().findViewById(R.id.tvMensaje)).getText().toString();
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
