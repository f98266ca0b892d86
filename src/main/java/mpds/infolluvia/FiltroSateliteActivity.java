/*
 * Shows a pollution-animation picker with four buttons (NO2, CO, O3 and O3_tc) under a rotating ad
 * banner. Each button reads the avisarConsumo flag from the perfil preferences. While it is "S", a
 * data-usage warning dialog from alerta must be accepted first; otherwise the request goes
 * straight out. Either way Infolluvia.animacion is set to true and ConsultarServicios is started
 * for result with request code 1, carrying procedencia "animacionContaminacion" and the chosen
 * param. onActivityResult then opens AnimacionActivity on success or shows one of two error
 * dialogs.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class FiltroSateliteActivity extends Activity {
	
	public static final String URL_DATOS_HOY_1 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumen-";
	public static final String URL_DATOS_HOY_2 = ".csv?k=&datos=det&w=1&f=";
	public static final String URL_DATOS_HACE6 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d01";
	public static final String URL_DATOS_HACE5 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d02";
	public static final String URL_DATOS_HACE4 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d03";
	public static final String URL_DATOS_HACE3 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d04";
	public static final String URL_DATOS_HACE2 = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d05";
	public static final String URL_DATOS_ANTESDEAYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d06";
	public static final String URL_DATOS_AYER = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d07";
	public static ArrayList<DatosObservacion> listaDatosAyer = new ArrayList<DatosObservacion>(), 
			listaDatosHoy = new ArrayList<DatosObservacion>(), 
			listaDatosAntesdeAyer = new ArrayList<DatosObservacion>(),
			listaDatosHace2 = new ArrayList<DatosObservacion>(),
			listaDatosHace3 = new ArrayList<DatosObservacion>(),
			listaDatosHace4 = new ArrayList<DatosObservacion>(),
			listaDatosHace5 = new ArrayList<DatosObservacion>(),
			listaDatosHace6 = new ArrayList<DatosObservacion>();
	

	private Button buscar;
	private long idPubli;
	private String idioma;
	
	
	/**
	 * Shared helper for every dialog on this screen. Its customDialog field is read right after
	 * each mostrarConCheckEmergente call, so the aceptar and cbDatos lookups depend on that call
	 * having just built the dialog.
	 */
	AlertaBuider alerta = new AlertaBuider();	
	
	private String datoSeleccionado="Precipitación", diaSeleccionado="Ayer", provinciaSeleccionada="Toda España";
	
	Dialog customDialog = null;
	

	@Override
   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Quitar el title bar
        // The filtro_contaminacion layout supplies every id looked up below (imPubli, tvPubli,
        // no2, co, o3, o3columna).
        setContentView(R.layout.filtro_contaminacion);
        
        //Ads
	       ImageView publi = (ImageView) findViewById(R.id.imPubli);
	       TextView tvPubli = (TextView) findViewById(R.id.tvPubli);
	       
		    Animation aparecer1 = AnimationUtils.loadAnimation(this,R.anim.aparecer1);
		    Animation aparecer2 = AnimationUtils.loadAnimation(this,R.anim.aparecer2);
	     
		       // The current time in milliseconds serves as a cheap varying source for picking
		       // which ad to show.
		       Date ahora = new Date();
			    // Below, idioma becomes "ES" only when getDisplayLanguage() returns "español" in
			    // any letter case; every other language maps to "EN".
			    idPubli = 0;
			    
			    // Mirar en que idioma está el movil
			    if (!this.getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español"))
			    	idioma = "EN";
			    else
			    	idioma = "ES";
			    
			    // Spanish picks one of nine ads (index 0..8) and any other language one of six
			    // (0..5). For example, getTime() = 1000003 gives 1000003 % 9 = 4 for ES and
			    // 1000003 % 6 = 1 for EN. The index is kept in the field so the click listener
			    // opens the URL matching the ad shown.
			    if (idioma.equalsIgnoreCase("ES"))
			    	idPubli  = ahora.getTime() % 9L;
			    else
				    idPubli  = ahora.getTime() % 6L;
			    
			    // Text, image name and URL are all looked up with the same idioma and index, which
			    // keeps the three in step.
			    String textoPubli=Comun.obtenerTextoPubli(idioma, (int)idPubli );
			    tvPubli.setText(textoPubli);
			    tvPubli.setAnimation(aparecer1);	    
			    
			    // Tenemos que averiguar el nombre del recurso Drawable
			    String mDrawableName = Comun.obtenerImagenPubli(idioma, (int)idPubli );
			    // The drawable is only known by name as a string, so getIdentifier resolves that
			    // name to a resource id at runtime.
			    int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
			    publi.setImageResource(resID);
			    publi.setAnimation(aparecer2);
			    
			    //On pulsar en la imagen, abrimos navegador con la url correspondiente
			    publi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the idPubli field at click time. It is set only in onCreate, so it
						// matches the ad currently on screen.
						String uri=Comun.obtenerUrlPubli(idioma, (int)idPubli);
						
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						startActivity(myIntent);
						} 
				});
	       
	       // The four button handlers below differ only in the button and the param value (NO2,
	       // CO, O3, O3_tc). Any change to the flow must be repeated in each of them.
	       Button no2=(Button)findViewById(R.id.no2);
	       no2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// avisarConsumo defaults to "S" when it was never stored, so the warning shows
					// on first use. Any stored value other than "S" (in any case) skips straight
					// to the launch.
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					String mostrarAviso=settings.getString("avisarConsumo", "S");				
									
					if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			// The dialog is shown first and its aceptar button fetched afterwards,
		    			// because alerta.customDialog only holds this dialog once the call has
		    			// run. No request is sent from this branch unless aceptar is pressed.
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSateliteActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									// The global flag is raised before ConsultarServicios is
									// started, so it is already true when that activity runs.
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				 Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
					   				// cbDatos is read from the same dialog instance, and only at
					   				// the moment aceptar is pressed.
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				// A ticked cbDatos stores avisarConsumo = "N" in the perfil
					   				// preferences. commit writes synchronously, before the next
					   				// screen opens.
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				Bundle bundle = new Bundle();
					   				// procedencia names the calling screen and param the
					   				// pollutant. Request code 1 routes the answer to the single
					   				// case handled in onActivityResult.
					   				bundle.putString("procedencia", "animacionContaminacion");
					   				bundle.putString("param", "NO2");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				// The dialog is closed only after the next activity has been
					   				// requested.
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			// Warning disabled: this is the same launch as the aceptar path, without
		    			// the preference write or the dismiss.
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
		   				 Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionContaminacion");
		   				bundle.putString("param", "NO2");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
					
				}
	    	   
	       });
	       
	       // Same flow as the no2 handler; only the param changes.
	       Button co=(Button)findViewById(R.id.co);
	       co.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					String mostrarAviso=settings.getString("avisarConsumo", "S");	
		    		if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSateliteActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
					   				
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				Bundle bundle = new Bundle();
					   				bundle.putString("procedencia", "animacionContaminacion");
					   				// "CO" is the only value that differs from the NO2 handler.
					   				bundle.putString("param", "CO");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			// Direct launch used once the warning has been turned off.
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
		   				 Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionContaminacion");
		   				bundle.putString("param", "CO");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
				}
	    	   
	       });
	       
	       // Same flow with param "O3". Here the Bundle is created before the checkbox is read,
	       // which changes nothing because it is only filled afterwards.
	       Button o3=(Button)findViewById(R.id.o3);
	       o3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					String mostrarAviso=settings.getString("avisarConsumo", "S");	
		    		if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSateliteActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
					   				
					   				Bundle bundle = new Bundle();
					   				
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				bundle.putString("procedencia", "animacionContaminacion");
					   				// "O3" is what ConsultarServicios receives for this button.
					   				bundle.putString("param", "O3");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
		   				 Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionContaminacion");
		   				bundle.putString("param", "O3");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
				}
	    	   
	       });
	       
	       // Same flow for the o3columna button, which sends param "O3_tc".
	       Button o3columna=(Button)findViewById(R.id.o3columna);
	       o3columna.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					String mostrarAviso=settings.getString("avisarConsumo", "S");	
		    		if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSateliteActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
					   				
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				Bundle bundle = new Bundle();
					   				bundle.putString("procedencia", "animacionContaminacion");
					   				bundle.putString("param", "O3_tc");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			// Direct launch for "O3_tc" when avisarConsumo is not "S".
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSateliteActivity.this, ConsultarServicios.class);
		   				Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionContaminacion");
		   				bundle.putString("param", "O3_tc");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
				}
	    	   
	       });
	       
 
       
       
       
     
	}
		
	 /**
	  * Only forwards to the superclass; the views and listeners built in onCreate are kept as they
	  * are.
	  */
	 @Override
		public void onConfigurationChanged(Configuration nuevaconfig) {
		    super.onConfigurationChanged(nuevaconfig);

		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Only request code 1 is handled; any other code passes through the switch with no
			// action.
			switch(requestCode) { 
	        case (1) : { 
	            // RESULT_OK (-1) opens AnimacionActivity. resultCode 1, equal to
	            // Activity.RESULT_FIRST_USER, reports a connection or mobile-data problem.
	            // Anything else, such as RESULT_CANCELED (0), shows a generic failure message.
	            if (resultCode == Activity.RESULT_OK) { 
	            	// AnimacionActivity is started plainly, with no extras and not for result.
	            	Intent animacionActivity = new Intent(FiltroSateliteActivity.this, AnimacionActivity.class);		        	 
		        	startActivity(animacionActivity);
	            } else if (resultCode == 1 ){
	            	alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.",FiltroSateliteActivity.this);
	            } else {
	            	alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener los datos en este momento.",FiltroSateliteActivity.this);
	            }
	            break;
	       }
	       } 
	     } 
		 

}
