/*
 * Walks the station-summary screens through the UI. filtro opens the main screen and taps
 * resumenes, and buscar sets the three spinners by their visible text and taps search. Results are
 * read from the list adapter of DatosObservacionActivity. servidor's request log is used to count
 * .csv downloads, which shows when a search reuses a day already loaded. Cuéntalo is checked by
 * what servidor receives and by the results screen started after sending.
 */
package mpds.infolluvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The daily station summaries, and Cuéntalo. */
public class ObservacionTest extends Prueba {

    private static FiltroDatosObservacionActivity filtro() throws Exception {
        // Set before the activity is built, so Infolluvia reads it at start-up.
        perfil().edit().putString("primera", "N").commit();
        Infolluvia app = Robolectric.buildActivity(Infolluvia.class).setup().get();
        app.findViewById(R.id.resumenes).performClick();
        return abrir(app);
    }

    private static void elegir(android.app.Activity a, int spinner, String valor) {
        Spinner s = a.findViewById(spinner);
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            // There is no break, so the last matching item wins; a value that is absent leaves the
            // selection unchanged.
            if (s.getAdapter().getItem(i).equals(valor)) {
                s.setSelection(i);
            }
        }
        // Idling the main looper delivers the spinner's selection callback before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void buscar(FiltroDatosObservacionActivity f, String dato, String dia, String provincia) {
        elegir(f, R.id.CmbDato, dato);
        elegir(f, R.id.CmbDia, dia);
        elegir(f, R.id.CmbProvincia, provincia);
        f.findViewById(R.id.buscar).performClick();
    }

    /** The title and the rows "station = value" of the results screen. */
    private static List<String> resultados(DatosObservacionActivity d) {
        List<String> filas = new ArrayList<>();
        filas.add(texto(d, R.id.tituloBusqueda));
        ListView lista = d.findViewById(R.id.lstDatosObservacion);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each i.
            android.view.View fila = lista.getAdapter().getView(i, null, lista);
            filas.add(((TextView) fila.findViewById(R.id.tvEstacion)).getText() + " = " + ((TextView) fila.findViewById(R.id.tvDato)).getText());
        }
        return filas;
    }

    private static long descargas(Prueba p) {
        // Counts requests whose text contains ".csv". Comparing the count before and after shows
        // whether a search downloaded anything.
        return p.servidor.peticiones.stream().filter(r -> r.contains(".csv")).count();
    }

    @Test
    public void resumenesPorDatoDiaYProvincia() throws Exception {
        FiltroDatosObservacionActivity f = filtro();
        buscar(f, "Temperatura Máxima", "Ayer", "Madrid");
        // Only the first search of a day is followed by recorrer; the next searches on the loaded
        // day are read without it.
        recorrer(f);
        assertEquals(Arrays.asList("Datos de Temperatura Máxima\nDatos de Ayer en Madrid", "Madrid Barajas = 13.8º \n (15:20)",
                "Madrid Retiro = 13.2º \n (15:10)", "Navacerrada Puerto = 1.9º \n (13:40)"), resultados(abrir(f)));

        // The day is loaded: the next search filters it here, with no download.
        long antes = descargas(this);
        buscar(f, "Precipitación", "Ayer", "Toda España");
        // Rows descend by rainfall, 18.2 mm first, and "Toda España" appears as "toda España" in
        // the title.
        assertEquals(Arrays.asList("Datos de Precipitación\nDatos de Ayer en toda España", "Santiago, Labacolla = 18.2 mm",
                "A Coruña Aeropuerto = 12.4 mm", "Bilbao Aeropuerto = 4.8 mm", "Navacerrada Puerto = 1.6 mm", "Valencia = 0.8 mm",
                "Madrid Barajas = 0.2 mm"), resultados(abrir(f)));
        buscar(f, "Temperatura Mínima", "Ayer", "Madrid");
        // Minimum temperature rows ascend, coldest −5.2º first, while the maximum rows above
        // descend.
        assertEquals(Arrays.asList("Datos de Temperatura Mínima\nDatos de Ayer en Madrid", "Navacerrada Puerto = -5.2º \n (06:50)",
                "Madrid Barajas = 1.4º \n (07:50)", "Madrid Retiro = 3.1º \n (07:40)"), resultados(abrir(f)));
        // An unchanged count proves both later searches were served from the day already loaded.
        assertEquals(antes, descargas(this));
    }

    @Test
    public void reglasDeLosResumenes() throws Exception {
        String sinEstaciones = "Ninguna estación meteorológica cumple con los parámetros de búsqueda introducidos.\nInténtalo con otro criterio de búsqueda.";
        FiltroDatosObservacionActivity f = filtro();
        // Downloaded, but nothing matches: Sevilla had no rain the day before yesterday.
        buscar(f, "Precipitación", "Antes de ayer", "Sevilla");
        // Only the first search needs recorrer; the Zaragoza one reuses the same day.
        recorrer(f);
        assertEquals(sinEstaciones, aviso());
        // Loaded already, nothing matches.
        buscar(f, "Precipitación", "Antes de ayer", "Zaragoza");
        assertEquals(sinEstaciones, aviso());
        // Today has no mean temperature.
        buscar(f, "Temperatura Media", "Hoy", "Madrid");
        assertEquals("Los datos de temperatura media son para días pasados.", aviso());
        // Today's rows carry the time of their latest data.
        buscar(f, "Racha máxima de viento", "Hoy", "A Coruña");
        recorrer(f);
        // The current hour in two digits, for example 09 at nine, as today's row ends with "hasta
        // las 09:00".
        String hasta = String.format("hasta las %02d:00", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals(Arrays.asList("Datos de Racha máxima de viento\nDatos de Hoy en A Coruña", "A Coruña Aeropuerto = 54 km/h \n (11:30) " + hasta),
                resultados(abrir(f)));
    }

    @Test
    public void cuentaloLlegaAlServidor() throws Exception {
        CuentaloActivity c = Robolectric.buildActivity(CuentaloActivity.class, new Intent(contexto(), CuentaloActivity.class)).setup().get();
        ((EditText) c.findViewById(R.id.texto)).setText("Granizo en Málaga, ¡qué frío!");
        ((EditText) c.findViewById(R.id.nombre)).setText("Begoña");
        elegir(c, R.id.CmbProvincia, "Málaga");
        c.findViewById(R.id.enviar).performClick();
        recorrer(c);
        // servidor.informes is the failure message, so a miss shows what arrived. The report is
        // text, name and province joined by pipes.
        assertTrue(servidor.informes.toString(), servidor.informes.contains("Granizo en Málaga, ¡qué frío!|Begoña|Málaga"));
        Intent datos = shadowOf(c).getNextStartedActivity();
        assertEquals(DatosObservacionActivity.class.getName(), datos.getComponent().getClassName());
        assertEquals("Precipitación", datos.getStringExtra("dato"));
        assertEquals("Ayer", datos.getStringExtra("dia"));
        assertEquals("Málaga", datos.getStringExtra("provincia"));

        // With no network the report is not taken for sent.
        System.setProperty("http.proxyPort", "1");
        c.findViewById(R.id.enviar).performClick();
        recorrer(c);
        assertEquals("No ha sido posible obtener los datos en este momento.", aviso());
        // A failed send opens no results screen.
        assertNull(shadowOf(c).getNextStartedActivity());
    }
}
