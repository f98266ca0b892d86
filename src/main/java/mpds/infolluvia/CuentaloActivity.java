/*
 * Screen where the user writes a text, gives a name and picks a province from a spinner, then
 * hands these to ConsultarServicios through startActivityForResult. When that activity returns,
 * onActivityResult either opens DatosObservacionActivity with the stored data type, day and
 * province or shows a notice chosen by the result code. On creation it also picks a promotional
 * text, image and link from the device language and the current time, and opens the link when the
 * image is tapped. The selection fields are written by the spinner listener and read later in
 * onActivityResult, so they carry state between these callbacks.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class CuentaloActivity extends Activity {

	/**
	 * Addresses of CSV observation summaries; the past-day ones share one prefix and differ only
	 * in the trailing x parameter, and URL_DATOS_AYER is the only one this class reads, as the web
	 * extra sent to ConsultarServicios.
	 */
	public static final String URL_DATOS_AYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d07";
	/**
	 * URL_DATOS_HOY_1 ends with a dash and URL_DATOS_HOY_2 starts with .csv, so a full address
	 * needs a segment placed between the two.
	 */
	public static final String URL_DATOS_HOY_1 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumen-";
	public static final String URL_DATOS_HOY_2 = ".csv?k=&datos=det&w=1&f=";
	public static final String URL_DATOS_HACE2 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d05";
	public static final String URL_DATOS_HACE3 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d04";
	public static final String URL_DATOS_HACE4 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d03";
	public static final String URL_DATOS_HACE5 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d02";
	public static final String URL_DATOS_HACE6 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d01";
	public static final String URL_DATOS_ANTESDEAYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d06";
	/**
	 * Static, so these lists belong to the process rather than to one activity instance and
	 * outlive a recreated activity; they start empty and nothing in this class fills them.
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
	 * Shows the two notices in onActivityResult.
	 */
	AlertaBuider alerta = new AlertaBuider();
	/**
	 * Forwarded as the dato and dia extras; DatosObservacionActivity compares dato against labels
	 * such as Precipitación ignoring case, so the text must match one of them to produce a value.
	 */
	private String datoSeleccionado = "Precipitación";
	private String diaSeleccionado = "Ayer";
	/**
	 * Overwritten by the spinner listener and sent both to ConsultarServicios and to
	 * DatosObservacionActivity.
	 */
	private String provinciaSeleccionada = "Toda España";
	Dialog customDialog = null;
	private EditText etNombre,etTexto;
	private Button enviar;
	/**
	 * Kept in a field so the click listener reuses the same promotion index chosen in onCreate.
	 */
	private long idPubli;
	private String idioma;
    
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.cuentalo);
	    ImageView publi=(ImageView)this.findViewById(R.id.imPubli);
	    TextView tvPubli = (TextView)findViewById(R.id.tvPubli);
		Animation aparecer1 = AnimationUtils.loadAnimation(this, R.anim.aparecer1);
		Animation aparecer2 = AnimationUtils.loadAnimation(this, R.anim.aparecer2);
		Date ahora=new Date();
		idPubli=0;
		// getDisplayLanguage names the language in the device's default locale, so a
		// Spanish-language device reports español; every other language falls back to EN.
		if(getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español")){
			idioma = "ES";
		} else {
			idioma = "EN";
		}
		// The remainder of the epoch milliseconds gives indices 0 to 8 for ES and 0 to 5 for EN;
		// for example a time of 1000 ms gives 1000 % 9 = 1 in Spanish and 1000 % 6 = 4 in English.
		if(idioma.equalsIgnoreCase("ES")){
			idPubli=ahora.getTime()%9;
		} else {
			idPubli=ahora.getTime()%6;
		}
		// Text, image name and link are all looked up with the same language and index pair.
		String textoPubli = Comun.obtenerTextoPubli(idioma, (int)idPubli);
		tvPubli.setText(textoPubli);
		tvPubli.setAnimation(aparecer1);
		String mDrawableName = Comun.obtenerImagenPubli(idioma, (int)idPubli);
		// getIdentifier resolves the drawable name to an ID at run time and returns 0 when no
		// drawable has that name.
		int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		publi.setImageResource(resID);
		publi.setAnimation(aparecer2);
	    publi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uri = Comun.obtenerUrlPubli(idioma, (int)idPubli);
				Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		        startActivity(myIntent);
			}
		});
	    
	    // The spinner position indexes this array directly, so the adapter and the listener must
	    // share this array in this order; it has no whole-country entry.
	    final String[] provincia ={ "A Coruña", "Albacete","Álava","Alicante","Almería","Asturias","Ávila","Badajoz","Barcelona" ,"Bizkaia","Burgos","Cáceres","Cádiz","Cantabria",
				"Castellón","Ceuta","Ciudad Real","Córdoba","Cuenca","Girona","Granada","Guadalajara","Gipuzkoa","Huelva","Huesca","Illes Balears",
				"Jaén","La Rioja","Las Palmas","Lleida","León","Lugo","Madrid","Málaga","Melilla","Murcia","Navarra","Orense","Palencia","Pontevedra",
				"Salamanca","Santa Cruz de Tenerife","Segovia","Sevilla","Soria","Tarragona","Teruel","Toledo","Valencia","Valladolid","Zamora","Zaragoza"};
	  
	    final ArrayAdapter<String> adaptadorProvincia = new ArrayAdapter<String>(this,R.layout.celdaprovincias, provincia);
	    etTexto=(EditText)findViewById(R.id.texto);
	    etNombre=(EditText)findViewById(R.id.nombre);
	    Spinner cmbProvincia=(Spinner)findViewById(R.id.CmbProvincia);
	    adaptadorProvincia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    cmbProvincia.setAdapter(adaptadorProvincia); 
	    cmbProvincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
			public void onItemSelected(AdapterView<?> parent,View v, int position, long id) 
			{
				// position comes from the adapter built on provincia, so it is a valid index into
				// the same array.
				provinciaSeleccionada=provincia[position];
			}
		    @Override
			public void onNothingSelected(AdapterView<?> arg0) 
		    {
		    }
		});
	    enviar=(Button)findViewById(R.id.enviar);
	    enviar.setOnClickListener(new Button.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	// An empty field still passes this check and sends an empty string as texto.
	        	if(etTexto.getText()!=null){
	        		// Request code 0 ties the reply to case 0 in onActivityResult.
	        		Intent consultarServicios=new Intent(CuentaloActivity.this,ConsultarServicios.class);
			        Bundle extras=new Bundle();
			        extras.putString("procedencia", "cuentalo");
			        extras.putString("texto", etTexto.getText().toString());
			        extras.putString("nombre", etNombre.getText().toString());
			        extras.putString("provincia", provinciaSeleccionada);
			        extras.putString("web",URL_DATOS_AYER);
			        consultarServicios.putExtras(extras);
			        startActivityForResult(consultarServicios,0);
	        	}
	        }
	    });
		 
	}
	
    
	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
	}
    
	/** Called when ConsultarServicios returns its result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) 
	    {
		    case 0:
		    // Result code 1 shows the no-matching-stations notice and 0 the no-data notice; 0
		    // equals RESULT_CANCELED, which the platform also delivers when the started activity
		    // ends without setting a result, for example on Back.
		    if(resultCode==RESULT_OK)
		    {
		        // Started without a result request; the next screen takes its rows from its own
		        // static listaDatosAux, not from this bundle.
		        Intent datosObservacion=new Intent(CuentaloActivity.this,DatosObservacionActivity.class);
		        Bundle bundle=new Bundle();
		        bundle.putString("dato", datoSeleccionado);
		        bundle.putString("dia", diaSeleccionado);
		        bundle.putString("provincia", provinciaSeleccionada);
		        datosObservacion.putExtras(bundle);
		        startActivity(datosObservacion);
		    }
		    else if(resultCode==1)
		    {
		    	alerta.mostrarEmergenteSinAcciones("Aviso", "Ninguna estación meteorológica cumple con los parámetros de búsqueda introducidos."+"\n"+"Inténtalo con otro criterio de búsqueda.",CuentaloActivity.this);
		    }
		    else if(resultCode==0)
		    {
		    	alerta.mostrarEmergenteSinAcciones("Aviso", "No ha sido posible obtener los datos en este momento.",CuentaloActivity.this);    	
		    }
		    break;
	    }
	}
	
}
