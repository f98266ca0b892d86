/*
 * Checks that each screen's activity can be created and resumed with a minimal intent, and that
 * its layout holds the expected views. abrirCon builds the intent from name/value pairs, and tiene
 * fails naming the activity and the first missing id. ConsultarServicios, AnimacionActivity and
 * ObtenerLocalizacion are checked only for starting.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PantallasTest extends Prueba {

    private static Activity abrirCon(Class<? extends Activity> clase, String... extras) {
        Intent intent = new Intent(contexto(), clase);
        // Extras come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    private static void tiene(Activity a, int... ids) {
        for (int id : ids) {
            View v = a.findViewById(id);
            // getResourceEntryName turns the id into its name, such as "tvLocalidad", for the
            // failure message.
            assertNotNull(a.getClass().getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), v);
        }
    }

    @Test
    public void cadaPantallaAbreConSusVistas() {
        tiene(abrirCon(Infolluvia.class), R.id.tvLocalidad, R.id.tvPredMaxHoy, R.id.tvPredMinHoy, R.id.tvPredMaxManana, R.id.tvPredMinManana,
                R.id.tvHoy, R.id.tvManana, R.id.tvSolSale, R.id.tvCotaNieve, R.id.imPredHoyDia, R.id.imPredHoyNoche, R.id.imPredMananaDia,
                R.id.imPredMananaNoche, R.id.lyPrediccion, R.id.conf, R.id.mapa, R.id.animacion, R.id.regionales, R.id.regionalesAnimacion,
                R.id.satelites, R.id.resumenes, R.id.contaminacion, R.id.compartir);
        tiene(abrirCon(ConfiguracionActivity.class), R.id.tpAlarma, R.id.cbNotificaciones, R.id.cbLocalizacionAutomatica, R.id.tvLocalizacion,
                R.id.btLocalizacion, R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado, R.id.domingo, R.id.guardar);
        // Given an empty procedencia; the test only checks that it starts.
        assertTrue(abrirCon(ConsultarServicios.class, "procedencia", "") != null);
        tiene(abrirCon(UltimaImagenActivity.class), R.id.imPubli, R.id.tvPubli, R.id.ultimaImagen, R.id.imageView1);
        assertTrue(abrirCon(AnimacionActivity.class).getWindow().getDecorView() != null);
        tiene(abrirCon(RegionalesActivity.class, "origen", "principal"), R.id.GridOpciones, R.id.textoSeleccionar);
        tiene(abrirCon(FiltroSatelitesActivity.class), R.id.imPubli, R.id.tvPubli, R.id.infrarroja, R.id.visible);
        tiene(abrirCon(FiltroSateliteActivity.class), R.id.imPubli, R.id.tvPubli, R.id.no2, R.id.co, R.id.o3, R.id.o3columna);
        tiene(abrirCon(FiltroContaminacionActivity.class), R.id.imPubli, R.id.tvPubli, R.id.no2, R.id.co, R.id.o3, R.id.o3columna);
        tiene(abrirCon(FiltroDatosObservacionActivity.class), R.id.imPubli, R.id.tvPubli, R.id.CmbDato, R.id.CmbDia, R.id.CmbProvincia, R.id.buscar);
        tiene(abrirCon(DatosObservacionActivity.class, "dato", "Precipitación", "dia", "Ayer", "provincia", ""), R.id.tituloBusqueda, R.id.lstDatosObservacion);
        tiene(abrirCon(CuentaloActivity.class), R.id.imPubli, R.id.tvPubli, R.id.texto, R.id.nombre, R.id.CmbProvincia, R.id.enviar);
        tiene(abrirCon(ZoomActivity.class), R.id.ZoomView, R.id.LstResultados);
        // Only checks that the activity object exists. Its onCreate finishes it at once if no
        // provider is enabled.
        assertNotNull(abrirCon(ObtenerLocalizacion.class, "procedencia", "infolluvia"));
    }
}
