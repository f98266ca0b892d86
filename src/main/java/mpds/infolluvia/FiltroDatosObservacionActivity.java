/*
 * Lets the user choose a measurement, a day and a province, then opens the observation results
 * screen for that choice, with an animated promotional image and text at the top. onCreate fills
 * three spinners whose listeners store the picks in three string fields, and the search button
 * reads those fields. When the static list for the chosen day is null or empty, the button starts
 * ConsultarServicios for a result, and onActivityResult opens the results screen once that
 * activity returns. Otherwise it passes the cached list to Comun.ordenarListado and checks
 * DatosObservacionActivity.listaDatosAux before opening the results screen or showing a notice.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Full-screen filter activity; its state is the three current selections plus the static per-day
 * lists that the search button checks before deciding whether to go to the network.
 */
public class FiltroDatosObservacionActivity extends Activity {
	
	/**
	 * "ES" or "EN", set in onCreate from the device display language and used to pick how many
	 * promotions rotate and which promotion text, image and link to use.
	 */
	private String idioma;
	/**
	 * Index of the promotion shown on this screen; the image click listener reads it again so the
	 * link it opens matches the image and text shown in onCreate.
	 */
	private long idPubli;
	
	/**
	 * Shows the plain notice dialogs used when no station matches or the data could not be
	 * fetched.
	 */
	AlertaBuider alerta = new AlertaBuider();
	/**
	 * Current measurement label, copied from the dato array by the first spinner; it is compared
	 * as text, for example with "Temperatura Media" on the Hoy branch, and passed on under the key
	 * "dato".
	 */
	private String datoSeleccionado;
	/**
	 * Current day label; the search button compares it case-insensitively with each entry of the
	 * dia array to choose the cached list and the address to fetch.
	 */
	private String diaSeleccionado;
	/**
	 * Current province label; a value containing "Toda España" is rewritten to the empty string
	 * before any search, so "" is what gets passed on when the whole country is wanted.
	 */
	private String provinciaSeleccionada;
	
	private Button buscar;
	
	/**
	 * Prefix of today's address; the Hoy branch appends the day of the week, a dash, the day of
	 * the month and URL_DATOS_HOY_2 to build the full address.
	 */
	public final static String URL_DATOS_HOY_1 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumen-";
	/**
	 * Suffix closing today's address after the weekday and day-of-month parts.
	 */
	public final static String URL_DATOS_HOY_2 = ".csv?k=&datos=det&w=1&f=";
	
	/**
	 * Addresses for the earlier days differ only in the final x parameter, which steps down from
	 * d07 for Ayer to d01 for Hace 6 días; each is sent unchanged under the key "web".
	 */
	public final static String URL_DATOS_AYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d07";
	public final static String URL_DATOS_ANTESDEAYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d06";
	public final static String URL_DATOS_HACE2 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d05";
	public final static String URL_DATOS_HACE3 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d04";
	public final static String URL_DATOS_HACE4 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d03";
	public final static String URL_DATOS_HACE5 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d02";
	public final static String URL_DATOS_HACE6 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d01";
	
	/**
	 * Static per-day caches shared by every instance of this activity; this class only reads them,
	 * and a null or empty list is treated as having no saved data, which sends the search to
	 * ConsultarServicios.
	 */
	public static ArrayList<DatosObservacion> listaDatosAyer = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHoy = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosAntesdeAyer = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHace2 = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHace3 = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHace4 = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHace5 = new ArrayList<DatosObservacion>();
	public static ArrayList<DatosObservacion> listaDatosHace6 = new ArrayList<DatosObservacion>();

	
	
    /**
     * Declared but not assigned anywhere in this class; the notices go through alerta instead.
     */
    Dialog customDialog = null;
	
	/**
	 * Builds the screen: removes the title bar, sets the layout, chooses and shows a promotion,
	 * fills the three spinners and attaches their listeners, then wires the search button that
	 * does all the routing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be removed before setContentView, because window features cannot be
        // requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filtro_datos);

        // Start values match element 0 of each spinner array, so they already agree with what the
        // spinners show before any selection callback arrives.
        datoSeleccionado = "Precipitación";
        diaSeleccionado = "Ayer";
        provinciaSeleccionada = "Toda España";
        
        ImageView publi = (ImageView) findViewById(R.id.imPubli);
        TextView tvPubli = (TextView) findViewById(R.id.tvPubli);
        
        Animation aparecer1 = AnimationUtils.loadAnimation(this, R.anim.aparecer1);
        Animation aparecer2 = AnimationUtils.loadAnimation(this, R.anim.aparecer2);       
        
        Date ahora = new Date();
        
        idPubli = 0;
        
        // getDisplayLanguage gives the language name as written in the device's own language, so a
        // Spanish device reports "español"; every other language falls back to "EN".
        String locale = getResources().getConfiguration().locale.getDisplayLanguage();
        if (locale.equalsIgnoreCase("español")) {
        	idioma = "ES";
	    } else {
	        idioma = "EN";
	    }
        
        // EN: 6 publis
        // ES: 9 publis
        if (idioma.equalsIgnoreCase("ES")) {
        	// The current time in milliseconds modulo the promotion count picks a pseudo-random
        	// index: with getTime() equal to 1000 this gives 1000 % 9 = 1 in Spanish and 1000 % 6
        	// = 4 in English, so the index stays below the count for that language.
        	idPubli = ahora.getTime() % 9;
        } else {
        	idPubli = ahora.getTime() % 6;
        }
        
        /* --- texto e imagen publi ---------------------------------------------------- */
        
        String textoPubli = Comun.obtenerTextoPubli(idioma, (int)idPubli);
        
        // Text and image receive different fade-in animations that start when the views are first
        // drawn.
        tvPubli.setText(textoPubli);
        
        tvPubli.setAnimation(aparecer1);
        
        // The helper returns a drawable name, which getIdentifier turns into a resource id at
        // runtime; if no drawable has that name, getIdentifier returns 0.
        String mDrawableName = Comun.obtenerImagenPubli(idioma, (int)idPubli);   
        
        int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
        
        publi.setImageResource(resID);
        
        publi.setAnimation(aparecer2);

        // Tapping the image opens the promotion's address with an ACTION_VIEW intent, which
        // Android hands to whichever app handles that address, usually a browser.
        publi.setOnClickListener(new View.OnClickListener(){
        	
    		@Override
    		public void onClick(View arg0) {
    			
    			// Uses the same idioma and idPubli fields as onCreate, so the link belongs to the
    			// promotion that is on screen.
    			String uri = Comun.obtenerUrlPubli(idioma, (int)idPubli);
    			
    			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

    			FiltroDatosObservacionActivity.this.startActivity(myIntent);
    		}   
        
        });
        
     // Dato
        final String[] dato = new String[] { "Precipitación", "Temperatura Máxima", "Temperatura Mínima", "Temperatura Media", "Racha máxima de viento",
        									 "Velocidad del viento" };

        // The three adapters share the celdaprovincias cell layout for the closed spinner and use
        // the platform dropdown layout for the open list.
        ArrayAdapter<String> adaptadorDato =
                new ArrayAdapter<String>(this, 
                            R.layout.celdaprovincias, dato);
        
        // Dia
        final String[] dia = new String[] { "Ayer", "Hoy", "Antes de ayer", "Hace 2 días", "Hace 3 días", "Hace 4 días",
        									"Hace 5 días", "Hace 6 días" };

        // The labels in dia must match the strings tested in the search button's if-else chain
        // letter for letter, ignoring case, or that day's choice triggers no branch at all.
        ArrayAdapter<String> adaptadorDia =
                new ArrayAdapter<String>(this, 
                            R.layout.celdaprovincias, dia);
        
        // Provincia
        final String[] provincia = new String[53];
        
        // Entry 0 stands for the whole country and is turned into "" before searching; entries 1
        // to 52 are province names, and the array size of 53 must grow if a name is added.
        provincia[0] = "Toda España";
        provincia[1] = "A Coruña";
        provincia[2] = "Albacete";
        provincia[3] = "Álava";
        provincia[4] = "Alicante";
        provincia[5] = "Almería";
        provincia[6] = "Asturias";
        provincia[7] = "Ávila";
        provincia[8] = "Badajoz";
        provincia[9] = "Barcelona";
        provincia[10] = "Bizkaia";
        provincia[11] = "Burgos";
        provincia[12] = "Cáceres";
        provincia[13] = "Cádiz";
        provincia[14] = "Cantabria";
        provincia[15] = "Castellón";
        provincia[16] = "Ceuta";
        provincia[17] = "Ciudad Real";
        provincia[18] = "Córdoba";
        provincia[19] = "Cuenca";
        provincia[20] = "Girona";
        provincia[21] = "Granada";
        provincia[22] = "Guadalajara";
        provincia[23] = "Gipuzkoa";
        provincia[24] = "Huelva";
        provincia[25] = "Huesca";
        provincia[26] = "Illes Balears";
        provincia[27] = "Jaén";
        provincia[28] = "La Rioja";
        provincia[29] = "Las Palmas";
        provincia[30] = "Lleida";
        provincia[31] = "León";
        provincia[32] = "Lugo";
        provincia[33] = "Madrid";
        provincia[34] = "Málaga";
        provincia[35] = "Melilla";
        provincia[36] = "Murcia";
        provincia[37] = "Navarra";
        provincia[38] = "Orense";
        provincia[39] = "Palencia";
        provincia[40] = "Pontevedra";
        provincia[41] = "Salamanca";
        provincia[42] = "Santa Cruz de Tenerife";
        provincia[43] = "Segovia";
        provincia[44] = "Sevilla";
        provincia[45] = "Soria";
        provincia[46] = "Tarragona";
        provincia[47] = "Teruel";
        provincia[48] = "Toledo";
        provincia[49] = "Valencia";
        provincia[50] = "Valladolid";
        provincia[51] = "Zamora";
        provincia[52] = "Zaragoza";

        // The provincia array is final so the anonymous listener below can index it with the
        // selected position.
        ArrayAdapter<String> adaptadorProvincia =
                new ArrayAdapter<String>(this, 
                            R.layout.celdaprovincias, provincia);
		
        
        
        
     // Combo Dato
        Spinner cmbDato = (Spinner) findViewById(R.id.CmbDato);

        // setDropDownViewResource changes only the open list; the closed spinner keeps the cell
        // layout given to the adapter.
        adaptadorDato.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbDato.setAdapter(adaptadorDato);
        
     // Combo Dia
        Spinner cmbDia = (Spinner) findViewById(R.id.CmbDia);

        adaptadorDia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbDia.setAdapter(adaptadorDia);
        
     // Combo Provincia
        Spinner cmbProvincia = (Spinner) findViewById(R.id.CmbProvincia);

        adaptadorProvincia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbProvincia.setAdapter(adaptadorProvincia);
        
        

        

        // Each listener copies the label at the chosen position into its field; a spinner also
        // reports its initial position 0 once laid out, which rewrites the default value given
        // above.
        cmbDato.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Position indexes the same array the adapter was built from, so it stays in
				// range.
				datoSeleccionado = dato[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
        
        // Stores the day label that picks a branch in the search handler.
        cmbDia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				diaSeleccionado = dia[position];
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
        
        // A fresh pick from this spinner restores a real label, replacing any "" left behind by an
        // earlier search.
        cmbProvincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				
				provinciaSeleccionada = provincia[position];
							
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
        
		
        
     // Boton buscar
        buscar = (Button) findViewById(R.id.buscar);
		
        // Each branch follows the same pattern for one day: with no cached list it starts
        // ConsultarServicios for a result, passing the source, measurement, province and address;
        // with a cached list it filters locally and opens the results screen or shows a notice.
        buscar.setOnClickListener(new View.OnClickListener(){
                	
        	@Override
    		public void onClick(View arg0) {
        		
        		// Day labels are compared case-insensitively; a value that matches none of the
        		// eight labels falls through every branch and the click does nothing.
        		if (diaSeleccionado.equalsIgnoreCase("Ayer")) {		
        			
        			// Hay datos guardados de ayer?
        			if (listaDatosAyer == null || listaDatosAyer.size() == 0) {
        				// Si no hay datos de ayer, hay q obtenerlos de la web
        				Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
        		    	
        		    	// The origin key "observacion" goes along with the measurement, province
        		    	// and address that ConsultarServicios receives.
        		    	Bundle bundle = new Bundle();
        		    	bundle.putString("procedencia", "observacion");
        		    	
        		    	bundle.putString("dato", datoSeleccionado);
        		    	
        		    	// The rewrite to "" changes the field itself, not just this request, so
        		    	// onActivityResult later forwards "" for the province as well.
        		    	if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
        			    	
        		    	bundle.putString("provincia", provinciaSeleccionada);
        		    	
        		    	// Yesterday's data comes from the fixed address with x=d07.
        		    	bundle.putString("web", URL_DATOS_AYER);
        		    	
        		    	consultarServicios.putExtras(bundle);
        		    	
        		    	// Request code 0 is the only case onActivityResult handles; it opens the
        		    	// results screen or shows a notice depending on the result code.
        		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
        			} else {
        				// Si hay q en listaAux sean los datos seleccionados por el usuario
        				if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
        				
        				// With cached data this sorts and filters on the device; right after it
        				// the handler reads DatosObservacionActivity.listaDatosAux, and a null or
        				// empty list there means no station matched.
        				Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosAyer);
        				
        				// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			// The same no-match notice appears in every day branch and in
                			// onActivityResult for result code 1.
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			// The results screen receives measurement, day and province as
                			// strings; no list is put in the extras, so the data reach
                			// DatosObservacionActivity through static fields.
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
        			}                
        			
                } else if (diaSeleccionado.equalsIgnoreCase("Hoy")) {
                	
                	// Today's average temperature is refused before any cache check or fetch, and
                	// only a notice is shown; this check exists only in the Hoy branch.
                	if (datoSeleccionado.equalsIgnoreCase("Temperatura Media")) {
                		alerta.mostrarEmergenteSinAcciones("Aviso", "Los datos de temperatura media son para d"+(char)237+"as pasados.", FiltroDatosObservacionActivity.this);
                		
                	} else {
                		// Hay datos guardados de hoy?
                    	if (listaDatosHoy == null || listaDatosHoy.size() == 0) {
                    		// Si no hay datos de hoy, hay q obtenerlos de la web
                    		
                    		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
                		    	
                		    	Bundle bundle = new Bundle();
                		    	bundle.putString("procedencia", "observacion");
                		    	
                		    	bundle.putString("dato", datoSeleccionado);
                		    	
                		    	if (provinciaSeleccionada.contains("Toda España")) {
                		    		provinciaSeleccionada = "";
                		    	}
                			    	
                		    	bundle.putString("provincia", provinciaSeleccionada);
                		    	
                		    		Date ahora = new Date();
                		    		
                		    	// Today's address is built from the current date at click time,
                		    	// for example prefix + weekday + "-" + day of month + suffix, from
                		    	// the values the Comun helpers return.
                		    	bundle.putString("web", URL_DATOS_HOY_1 + Comun.getDayOfTheWeek(ahora) + "-" + Comun.getDayOfTheMonth(ahora) + URL_DATOS_HOY_2);
                		    	
                		    	consultarServicios.putExtras(bundle);
                		    	
                		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
                		    	
                    	} else {
                    		// Si hay q en listaAux sean los datos seleccionados por el usuario
                    		if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
                    		
                    		// Same local path as the other days, using today's cached list.
                    		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHoy);
                    		
                    		// Hay estaciones con los datos seleccionados
                			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                    			// No matching station in today's cached data, so the user is asked
                    			// to change the criteria.
                    			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
            						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                    		} else {        
                    			// Opens the results screen with today's selections.
                    			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                    	    	
                    	    	Bundle bundle = new Bundle();                	    	
                    	    	bundle.putString("dato", datoSeleccionado);
                    	    	bundle.putString("dia", diaSeleccionado);
                    	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                    	    	datosObservacion.putExtras(bundle);
                    	    	startActivity(datosObservacion);
                    	    	
                    		}
                    	}
                	}
                	
                } else if (diaSeleccionado.equalsIgnoreCase("Antes de ayer")) {
                	// Hay datos guardados de antes de ayer?
                	if (listaDatosAntesdeAyer == null || listaDatosAntesdeAyer.size() == 0) {
                		// Si no hay datos de antes de ayer, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	// The antes de ayer branch repeats the fetch setup of the Ayer branch,
            		    	// with its own address.
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d06 selects the day before yesterday.
            		    	bundle.putString("web", URL_DATOS_ANTESDEAYER);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		// Filters the cached list for the day before yesterday.
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosAntesdeAyer);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}
                	
                } else if (diaSeleccionado.equalsIgnoreCase("Hace 2 días")) {
                	// Hay datos guardados de hace 2 dias?
                	if (listaDatosHace2 == null || listaDatosHace2.size() == 0) {
                		// Si no hay datos de hace 2 dias, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d05 selects two days back.
            		    	bundle.putString("web", URL_DATOS_HACE2);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		// Filters the cached list for two days back.
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHace2);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}
                	
                } else if (diaSeleccionado.equalsIgnoreCase("Hace 3 días")) {
                	// Hay datos guardados de hace 3 dias?
                	if (listaDatosHace3 == null || listaDatosHace3.size() == 0) {
                		// Si no hay datos de hace 3 dias, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d04 selects three days back.
            		    	bundle.putString("web", URL_DATOS_HACE3);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHace3);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}
                	
                } else if (diaSeleccionado.equalsIgnoreCase("Hace 4 días")) {
                	// Hay datos guardados de hace 4 dias?
                	if (listaDatosHace4 == null || listaDatosHace4.size() == 0) {
                		// Si no hay datos de hace 4 dias, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d03 selects four days back.
            		    	bundle.putString("web", URL_DATOS_HACE4);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHace4);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}
                	
                } else if (diaSeleccionado.equalsIgnoreCase("Hace 5 días")) {
                	// Hay datos guardados de hace 5 dias?
                	if (listaDatosHace5 == null || listaDatosHace5.size() == 0) {
                		// Si no hay datos de hace 5 dias, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d02 selects five days back.
            		    	bundle.putString("web", URL_DATOS_HACE5);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHace5);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}

                } else if (diaSeleccionado.equalsIgnoreCase("Hace 6 días")) {
                	// Hay datos guardados de hace 6 dias?
                	if (listaDatosHace6 == null || listaDatosHace6.size() == 0) {
                		// Si no hay datos de hace 6 dias, hay q obtenerlos de la web
                		Intent consultarServicios = new Intent(FiltroDatosObservacionActivity.this, ConsultarServicios.class);
            		    	Bundle bundle = new Bundle();
            		    	bundle.putString("procedencia", "observacion");
            		    	bundle.putString("dato", datoSeleccionado);
            		    	if (provinciaSeleccionada.contains("Toda España")) {
            		    		provinciaSeleccionada = "";
            		    	}
            		    	bundle.putString("provincia", provinciaSeleccionada);
            		    	// x=d01 selects six days back, the oldest day offered.
            		    	bundle.putString("web", URL_DATOS_HACE6);
            		    	consultarServicios.putExtras(bundle);
            		    	FiltroDatosObservacionActivity.this.startActivityForResult(consultarServicios, 0);
            			
                	} else {
                		// Si hay q en listaAux sean los datos seleccionados por el usuario
                		if (provinciaSeleccionada.contains("Toda España")) {
        		    		provinciaSeleccionada = "";
        		    	}
                		
                		// Filters the cached list for six days back; the notice-or-open step that
                		// follows is the same as in every other branch.
                		Comun.ordenarListado(datoSeleccionado, provinciaSeleccionada, listaDatosHace6);
                		
                		// Hay estaciones con los datos seleccionados
            			if (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0) {
                			alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
        						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", FiltroDatosObservacionActivity.this);
                		} else {        
                			Intent datosObservacion = new Intent(FiltroDatosObservacionActivity.this, DatosObservacionActivity.class);
                	    	
                	    	Bundle bundle = new Bundle();                	    	
                	    	bundle.putString("dato", datoSeleccionado);
                	    	bundle.putString("dia", diaSeleccionado);
                	    	bundle.putString("provincia", provinciaSeleccionada);               	    	
                	    	datosObservacion.putExtras(bundle);
                	    	startActivity(datosObservacion);
                	    	
                		}
                	}
                	
                } 
        		
    		}
    		
		});
    
	}
    
    
	
	/**
	 * Only forwards to the superclass; Android calls this instead of recreating the activity only
	 * for changes the manifest declares the activity handles itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {

		super.onConfigurationChanged(nuevaconfig);

	}
	
	
	/**
	 * Receives the outcome of ConsultarServicios and reuses the three selection fields, which
	 * still hold the values of the click that started it, including a province already rewritten
	 * to "".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    // Only request code 0 is handled; any other code is ignored.
	    switch (requestCode) { 
	    case 0:
	    	// RESULT_OK opens the results screen with the current measurement, day and province.
	    	if (resultCode == RESULT_OK){
				
	    		// Nothing from the returned Intent is read; the results screen gets only the
	    		// selection strings.
	    		Intent datosObservacion = new Intent(this, DatosObservacionActivity.class);
	    				    	
		    	Bundle bundle = new Bundle();
		    	
		    	bundle.putString("dato", datoSeleccionado);
		    	bundle.putString("dia", diaSeleccionado);
		    	bundle.putString("provincia", provinciaSeleccionada);
		    	
		    	datosObservacion.putExtras(bundle);
		    	startActivity(datosObservacion);
	    
                    }
	    	else if (resultCode == 1) {				
				// Result code 1, equal to RESULT_FIRST_USER, shows the no-matching-station notice.
				alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estaci"+(char)243+"n meteorol"+(char)243+"gica cumple con los par"+(char)225+"metros de b"+(char)250+"squeda introducidos."
						+"\nInt"+(char)233+"ntalo con otro criterio de b"+(char)250+"squeda.", this);
	    	}
	    	else if (resultCode == 0) {				
				// Result code 0 is RESULT_CANCELED, which Android also returns when the child
				// activity finishes without setting a result, for example after the back key, so
				// that case shows this could-not-fetch notice too.
				alerta.mostrarEmergenteSinAcciones("Aviso", "No ha sido posible obtener los datos en este momento.", this);
	    	}
	        // Any other result code for request 0 shows nothing.
	        break;
	    }
	    
	 }
	
}
