/*
 * Home screen of the app. It shows a two-day forecast for one saved place, opens the other
 * screens, and keeps a GCM push registration in step with a web service. On start the forecast is
 * drawn from the "perfil" preferences. When a refetch is due, ConsultarServicios is launched, its
 * outcome is read back in onActivityResult from the static datosPrediccion, and it is written into
 * "perfil". Request codes tie each launched screen to a branch of onActivityResult, and some
 * branches chain into further requests: 7 and 9 lead to 0, 2 leads to 1, and 5 leads to 8.
 * Registration runs on an AsyncTask started from onCreate, which keeps its own state in a separate
 * preferences file named after the class.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Infolluvia extends Activity {
	/**
	 * Web service endpoints for the push registration id. COMPROBAR checks whether the server
	 * knows an id, INSERTAR registers one and ACTUALIZAR refreshes it. Each is called with
	 * "?regId=" appended, and the insert and update calls also add the current time in
	 * milliseconds as "tiempo".
	 */
	static final String URL_WERSERVICES_COMPROBAR="http://www.servicio-avisos.example/infolluvia/getRegId.php";
	static final String URL_WERSERVICES_INSERTAR="http://www.servicio-avisos.example/infolluvia/setRegId.php";
	static final String URL_WERSERVICES_ACTUALIZAR="http://www.servicio-avisos.example/infolluvia/updateRegId.php";

	ImageView imView;
	/**
	 * One dialog helper serves every alert on this screen. The handlers reach into
	 * alerta.customDialog right after a mostrar call, so they act on whichever dialog was built
	 * last.
	 */
	AlertaBuider alerta=new AlertaBuider();
	
	/**
	 * Static state shared with the screens launched from here. animacion is set true before an
	 * animation download is requested, and tipoAnimacion records the kind chosen by the last
	 * button: NORMAL, SATELITE or CONTAMINACION.
	 */
	public static boolean animacion=false;
	public static String tipoAnimacion="";
	public static Radar radar=new Radar();
	/**
	 * Static forecast holder. onCreate puts the saved coordinates into it before asking
	 * ConsultarServicios for a forecast, and onActivityResult reads the outcome from it rather
	 * than from the returned Intent.
	 */
	public static DatosPrediccion datosPrediccion=new DatosPrediccion();
	
	public static final String TEMPMAX="Temperatura Máxima";
	public static final String TEMPMIN="Temperatura Mínima";
	public static final String HOY="Hoy";
	public static final String AYER="Ayer";
	public static final String ANTESDEAYER="Antes de ayer";
	public static final String HACE2="Hace 2 días";
	public static final String HACE3="Hace 3 días";
	public static final String HACE4="Hace 4 días";
	public static final String HACE5="Hace 5 días";
	public static final String HACE6="Hace 6 días";
	public static final String TEMPMED="Temperatura Media";
	public static final String PRECIPITACION="Precipitación";
	public static final String VELVIENTO="Velocidad del viento";
	public static final String RACHA="Racha máxima de viento";	
	public static final String TODO="Toda España";	
	/**
	 * SATELITE, CONTAMINACION and NORMAL are the values the buttons below assign to tipoAnimacion.
	 */
	static final String REGIONALES="regionales";
	static final String SATELITE="satelite";
	static final String CONTAMINACION="contaminacion";
	static final String NORMAL="normal";
	TextView tvLocalidad;
	TextView tvPredMaxHoy;
	TextView tvPredMinHoy;
	TextView tvPredMaxManana;
	TextView tvPredMinManana;
	TextView tvHoy;
	TextView tvManana;
	TextView tvSolsale;
	TextView tvCotaNieve;
	ImageView imPredHoyDia;
	ImageView imPredHoyNoche;
	ImageView imPredMananaDia;
	ImageView imPredMananaNoche;
	LinearLayout lyPrediccion;
	/**
	 * Saved place name from "perfil". An empty string means no place is set, which selects the "no
	 * locality" message in several branches.
	 */
	String localizacion;
	/**
	 * Day value stored with the last saved forecast. It is read once in onCreate and compared with
	 * today to decide whether to refetch.
	 */
	int diaCalculoPrediccion;
	private Bitmap imagenHoy1;
	public static Drawable fondoVelocidad;	
	
	private Context context;
	private TextView txView;	
	
	/**
	 * gcm and regid are set in onCreate before the registration task starts; the task reads regid
	 * on its background thread and may replace both.
	 */
	private GoogleCloudMessaging gcm;	
	private String regid;
	/**
	 * Sender id passed to gcm.register whenever no usable registration id is stored.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";	
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Keys in the class-named preferences file: the registration id, the app versionCode it was
	 * obtained under, and its expiry time in milliseconds.
	 */
	private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registration_id";
	
	/**
	 * Lifetime of a stored registration id: 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days. The
	 * product still fits in an int before being widened to long.
	 */
	public static final long EXPIRATION_TIME_MS = 1000 * 3600 * 24 * 7;
	
	public final static String EXTRA_MESSAGE = "message";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, since Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.infolluvia);

		// The application context is kept for the registration task and the preference helpers,
		// which run after onCreate returns.
		context=getApplicationContext();
        // Registration is attempted only when Play Services is available. Otherwise the task never
        // starts and gcm and regid stay null.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // regid must be assigned before execute(), because doInBackground calls regid.equals
            // on it. An empty string here means no usable stored id and leads to a fresh
            // registration.
            regid = getRegistrationId(context);            
            TareaRegistroGCM tarea=new TareaRegistroGCM();
            tarea.execute();
        } else {
            Log.i(TAG, "No se ha encontrado Google Play Services.");
        }
        
		tvLocalidad=(TextView)findViewById(R.id.tvLocalidad);
		tvPredMaxHoy=(TextView)findViewById(R.id.tvPredMaxHoy);
		tvPredMinHoy=(TextView)findViewById(R.id.tvPredMinHoy);
		tvPredMaxManana=(TextView)findViewById(R.id.tvPredMaxManana);
		tvPredMinManana=(TextView)findViewById(R.id.tvPredMinManana);
		tvHoy=(TextView)findViewById(R.id.tvHoy);
		tvManana=(TextView)findViewById(R.id.tvManana);
		tvSolsale=(TextView)findViewById(R.id.tvSolSale);
		tvCotaNieve=(TextView)findViewById(R.id.tvCotaNieve);
		imPredHoyDia=(ImageView)findViewById(R.id.imPredHoyDia);
		imPredHoyNoche=(ImageView)findViewById(R.id.imPredHoyNoche);
		imPredMananaDia=(ImageView)findViewById(R.id.imPredMananaDia);
		imPredMananaNoche=(ImageView)findViewById(R.id.imPredMananaNoche);
		lyPrediccion=(LinearLayout)findViewById(R.id.lyPrediccion);

		// Each request code passed to startActivityForResult selects a branch of onActivityResult.
		// Code 4 redraws from the saved preferences after configuration.
		Button config=(Button) findViewById(R.id.conf);
		config.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent infoLluviaActivity = new Intent(Infolluvia.this,ConfiguracionActivity.class);
				Infolluvia.this.startActivityForResult(infoLluviaActivity, 4);
			}
		});

		// Request 5: on RESULT_OK, onActivityResult opens UltimaImagenActivity.
		Button mapa=(Button) findViewById(R.id.mapa);
		mapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
				Bundle bundle=new Bundle();
				bundle.putString("procedencia", "");
				consultarServicios.putExtras(bundle);
				Infolluvia.this.startActivityForResult(consultarServicios, 5);
			}
		});	
		
		Button animacion=(Button) findViewById(R.id.animacion);
		animacion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The data-use warning shows while "avisarConsumo" is "S", which is its default.
				// Ticking the dialog's checkbox before accepting stores "N", and from then on the
				// else branch launches the download directly.
				SharedPreferences settings=getSharedPreferences("perfil", 0);
				String consumo=settings.getString("avisarConsumo", "S");
				if(consumo.equalsIgnoreCase("S")){
					alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\n" +
        					"con el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\n" +
        					"El tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?" ,Infolluvia.this);
        			// The accept handler is attached right after mostrarConCheckEmergente, so it
        			// binds to the dialog just created. animacion and tipoAnimacion are set only
        			// when accept is pressed.
        			Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
        			aceptar.setOnClickListener(new View.OnClickListener() {
    					
    					public void onClick(View v) {
		    				// The flag is set before the download starts. Request 1 leads to
		    				// AnimacionActivity when the download returns RESULT_OK.
		    				Infolluvia.animacion=true;
		    				tipoAnimacion=NORMAL;
		    				Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
		    				CheckBox checkDatos=(CheckBox) alerta.customDialog.findViewById(R.id.cbDatos);
		    				// The checkbox is read before the dialog is dismissed, since the
		    				// checkbox lives inside that dialog.
		    				if(checkDatos.isChecked()){
		    					SharedPreferences settings=getSharedPreferences("perfil", 0);
		    			        SharedPreferences.Editor editor = settings.edit();
		    			        editor.putString("avisarConsumo","N");
		    			        editor.commit();		    					
		    				}
		    				Bundle bundle=new Bundle();
		    				bundle.putString("procedencia", "animacion");
		    				consultarServicios.putExtras(bundle);		    				
		    				Infolluvia.this.startActivityForResult(consultarServicios, 1);
		    				alerta.customDialog.dismiss();
		    				
    					}
    				});
				}else{
    				// Same launch as the accept handler, without the warning.
    				Infolluvia.animacion=true;
    				tipoAnimacion=NORMAL;
    				Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
    				Bundle bundle=new Bundle();
    				bundle.putString("procedencia", "animacion");
    				consultarServicios.putExtras(bundle);		    				
    				Infolluvia.this.startActivityForResult(consultarServicios, 1);
					
				}   				
			}
		});		
		
		// Request 6: on RESULT_OK, onActivityResult opens RegionalesActivity with origen
		// "principal".
		Button regionales=(Button) findViewById(R.id.regionales);
		regionales.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
				Bundle bundle=new Bundle();
				bundle.putString("procedencia", "");
				consultarServicios.putExtras(bundle);
				Infolluvia.this.startActivityForResult(consultarServicios, 6);
			}
		});

		// A regional animation first picks a region in RegionalesActivity (request 2). Case 2 then
		// requests the download with the chosen name, and that answer returns as request 1.
		// animacion is set only in case 2, after a region has been chosen.
		Button regionalesAnimacion=(Button) findViewById(R.id.regionalesAnimacion);
		regionalesAnimacion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings=getSharedPreferences("perfil", 0);
				String consumo=settings.getString("avisarConsumo", "S");
				if(consumo.equalsIgnoreCase("S")){
					alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\n" +
        					"con el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\n" +
        					"El tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?" ,Infolluvia.this);
        			Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
        			aceptar.setOnClickListener(new View.OnClickListener() {
    					
    					public void onClick(View v) {
		    				tipoAnimacion=NORMAL;
		    				Intent regionalesActivity = new Intent(Infolluvia.this,RegionalesActivity.class);
		    				Bundle bundle=new Bundle();
		    				CheckBox checkDatos=(CheckBox) alerta.customDialog.findViewById(R.id.cbDatos);
		    				// Ticking the checkbox turns the warning off for both animation
		    				// buttons, since both read the same "avisarConsumo" key.
		    				if(checkDatos.isChecked()){
		    					SharedPreferences settings=getSharedPreferences("perfil", 0);
		    			        SharedPreferences.Editor editor = settings.edit();
		    			        editor.putString("avisarConsumo","N");
		    			        editor.commit();		    					
		    				}		    				
		    				bundle.putString("origen", "regionalesAnimacion");
		    				regionalesActivity.putExtras(bundle);
		    				Infolluvia.this.startActivityForResult(regionalesActivity, 2);	
		    				alerta.customDialog.dismiss();
		    				
    					}
    				});
				}else{
    				// Same launch as the accept handler, without the warning.
    				tipoAnimacion=NORMAL;
    				Intent regionalesActivity = new Intent(Infolluvia.this,RegionalesActivity.class);
    				Bundle bundle=new Bundle();
    				bundle.putString("origen", "regionalesAnimacion");
    				regionalesActivity.putExtras(bundle);
    				Infolluvia.this.startActivityForResult(regionalesActivity, 2);	
					
				}				
			}
		});
		
		// The satellite and pollution screens start without expecting a result; only tipoAnimacion
		// is recorded.
		Button satelites=(Button) findViewById(R.id.satelites);
		satelites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tipoAnimacion=SATELITE;
				Intent satelitesActivity = new Intent(Infolluvia.this,FiltroSatelitesActivity.class);
				Infolluvia.this.startActivity(satelitesActivity);
			}
		});
		
		Button resumenes=(Button) findViewById(R.id.resumenes);
		resumenes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent datosObservacion = new Intent(Infolluvia.this,FiltroDatosObservacionActivity.class);
				Infolluvia.this.startActivity(datosObservacion);
			}
		});		

		Button contaminacion=(Button) findViewById(R.id.contaminacion);
		contaminacion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tipoAnimacion=CONTAMINACION;
				Intent contaminacionActivity = new Intent(Infolluvia.this,FiltroContaminacionActivity.class);
				Infolluvia.this.startActivity(contaminacionActivity);
			}
		});				

		// Opens the system share chooser with a fixed plain-text message naming the app and its
		// store listing.
		Button compartir=(Button) findViewById(R.id.compartir);
		compartir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, "Info Lluvia: https://play.google.com/store/apps/details?id=mpds.infolluvia");
				startActivity(Intent.createChooser(share, "Elige"));
			}
		});		
		
		// "primera" defaults to "S", so the welcome dialog shows only until it is accepted once.
		// Accepting stores "N" and starts the location lookup as request 7.
		SharedPreferences settings=getSharedPreferences("perfil", 0);
		String primera=settings.getString("primera", "S");
		if(primera.equalsIgnoreCase("S")){
			alerta.mostrarEmergente("Aviso", 
					"Infolluvia es una aplicación realizada en mis ratos libres. No me genera ningún beneficio.\n" +
					"La publicidad incluida son de mis propias aplicaciones con el objetivo de darlas a conocer por si a alguien les pudieran resultar útiles.\n" +
					"Sé que hay mucha gente a la que le resulta útil esta aplicación, es por ello que me esfuerzo en intentar mejorarla y solucionar los problemas reportados.\n" +
					"Es una aplicación GRATIS. Espero que te resulte útil y no olvides instalar el widget y probar la alarma de lluvia!", 
					Infolluvia.this);
			
        	Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
        	aceptar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences settings=getSharedPreferences("perfil", 0);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putString("primera","N");
			        editor.commit();
			        // The location screen is told through procedencia "infolluvia" that it was
			        // opened from here; its answer arrives as request 7.
			        Intent obtenerLoc = new Intent(Infolluvia.this,ObtenerLocalizacion.class);
			    	Bundle bundle2=new Bundle();
			    	bundle2.putString("procedencia", "infolluvia");
			    	obtenerLoc.putExtras(bundle2);
			        Infolluvia.this.startActivityForResult(obtenerLoc, 7);
			        alerta.customDialog.dismiss();					
				}
			});    		
        	
        	// The cancel button is hidden, leaving accept as the only button on the welcome
        	// dialog.
        	Button cancelar=(Button)alerta.customDialog.findViewById(R.id.cancelar);
        	cancelar.setVisibility(Button.GONE);				
			
		}
		
		// Saved values and their defaults: "--" fills in missing temperatures, sun times and
		// altitude, and "10000" for cotaNieve means no snow level is shown.
		String localizacionAutomatica=settings.getString("localizacionAutomatica","N");
		String cpAemet=settings.getString("cpAemet","");
		// The localizacion field is set here and later compared against in onActivityResult cases
		// 0 and 9.
		localizacion=settings.getString("localizacion","");
		diaCalculoPrediccion=settings.getInt("diaCalculoPrediccion", 0);
		String maxHoy=settings.getString("maxHoy","--");
		String minHoy=settings.getString("minHoy","--");
		String maxManana=settings.getString("maxManana","--");
		String minManana=settings.getString("minManana","--");
		String solSale=settings.getString("solSale","--");
		String solPone=settings.getString("solPone","--");
		String altitud=settings.getString("altitud","--");
		String cotaNieve=settings.getString("cotaNieve", "10000");
		String predHoyDia=settings.getString("predHoyDia","");
		String predHoyNoche=settings.getString("predHoyNoche","");
		String predMananaDia=settings.getString("predMananaDia","");
		String predMananaNoche=settings.getString("predMananaNoche","");
		// "titulo" defaults to "leido". Any other stored title is shown once together with
		// mensaje. It is reset to "leido" before the dialog opens, so the message does not show
		// again on the next start.
		String titulo=settings.getString("titulo","leido");
		String mensaje=settings.getString("mensaje","");
		
		if(!titulo.equalsIgnoreCase("leido")){
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("titulo","leido");
	        editor.commit();
	        
			alerta.mostrarEmergenteSinAcciones(titulo, mensaje, Infolluvia.this);
		}
		
		// With a saved place, the last stored forecast is drawn at once, before any refetch below
		// replaces it.
		if(!localizacion.equals("")){
			tvPredMaxHoy.setVisibility(TextView.VISIBLE);
			tvPredMinHoy.setVisibility(TextView.VISIBLE);
			tvPredMaxManana.setVisibility(TextView.VISIBLE);
			tvPredMinManana.setVisibility(TextView.VISIBLE);
			tvHoy.setVisibility(TextView.VISIBLE);
			tvManana.setVisibility(TextView.VISIBLE);
			tvSolsale.setVisibility(TextView.VISIBLE);
			
			Display display = getWindowManager().getDefaultDisplay(); 
			// Long names are squeezed to half width on displays under 500 px wide or high: a
			// single word of more than 10 characters, or any name of more than 20. For example, an
			// 11-letter name with no space is halved, while a 15-character name with a space keeps
			// full width.
			if(localizacion.length()>10 && !localizacion.contains(" ") && (display.getWidth() < 500 || display.getHeight() < 500)){
			    tvLocalidad.setTextScaleX(0.5f);
			}else if(localizacion.length()>20 && (display.getWidth() < 500 || display.getHeight() < 500)){
				tvLocalidad.setTextScaleX(0.5f);
			}				
			
			tvLocalidad.setText(localizacion +" \n ("+altitud+")");
			tvPredMaxHoy.setText(maxHoy+"º");
			tvPredMinHoy.setText(minHoy+"º");
			tvPredMaxManana.setText(maxManana+"º");
			tvPredMinManana.setText(minManana+"º");
			tvSolsale.setText("Sol sale: "+solSale+"  Sol se pone: "+solPone);
			
			// "10000" marks no snow level, so the snow line is hidden.
			if(cotaNieve.equalsIgnoreCase("10000")){
				tvCotaNieve.setVisibility(TextView.GONE);
			}else{
				tvCotaNieve.setVisibility(TextView.VISIBLE);
				int intAltitud=0;
				int intCotaNieve=0;
				if(!altitud.equals("")){
					// Altitude is stored with a unit, and the number is everything before the
					// character that precedes "m". For "1200 m", indexOf("m") is 5 and
					// substring(0,4) gives "1200".
					intAltitud=new Integer(altitud.substring(0,altitud.indexOf("m")-1)).intValue();
				}
				if(!cotaNieve.equals("")){
					intCotaNieve=new Integer(cotaNieve).intValue();
				}
				// The snow-level line turns red when the place lies above it: altitude 1200 with
				// cotaNieve "800" gives 1200 > 800.
				if(intAltitud>intCotaNieve){
					tvCotaNieve.setBackgroundColor(0xFFFF0000);
				}
				tvCotaNieve.setText("Cota de Nieve: "+cotaNieve+"m.");
			}
			
			lyPrediccion.setVisibility(LinearLayout.VISIBLE);
			imPredHoyDia.setVisibility(ImageView.VISIBLE);
			// Each icon code goes through establecerImagen; an empty saved code falls through to
			// the default image.
			establecerImagen(imPredHoyDia,predHoyDia);
			imPredHoyNoche.setVisibility(ImageView.VISIBLE);
			establecerImagen(imPredHoyNoche,predHoyNoche);
			imPredMananaDia.setVisibility(ImageView.VISIBLE);
			establecerImagen(imPredMananaDia,predMananaDia);
			imPredMananaNoche.setVisibility(ImageView.VISIBLE);
			establecerImagen(imPredMananaNoche,predMananaNoche);
		}
		
		
		// There are three start paths. Automatic location goes first through ObtenerLocalizacion
		// (request 9), and case 9 decides whether to fetch. Otherwise a saved place with cpAemet
		// may refetch directly. With neither, the forecast views are hidden and the user is asked
		// to pick a place.
		if(localizacionAutomatica.equalsIgnoreCase("S")){
			Intent consultarServicios = new Intent(Infolluvia.this,ObtenerLocalizacion.class);
			Bundle bundle=new Bundle();
			bundle.putString("procedencia", "localizacion");
			consultarServicios.putExtras(bundle);
			Infolluvia.this.startActivityForResult(consultarServicios, 9);
		}else if(!localizacion.equals("") && !cpAemet.equals("")){
			String latitud=settings.getString("latitud","");
			String longitud=settings.getString("longitud","");
			int hoy=Comun.getYearMonthDay(new Date());
			// The forecast is fetched at most once per calendar day. Today's date is compared with
			// the date stored when the last forecast was saved; for example, a stored 20240514
			// with today being 20240515 or 20240614 triggers a refetch. The fetch also needs saved
			// coordinates.
			if(hoy!=diaCalculoPrediccion && !longitud.equals("") && !latitud.equals("")){
				// The saved coordinates are copied into the shared datosPrediccion so they are in
				// place before the prediccion request is sent.
				datosPrediccion.setLatitud(latitud);
				datosPrediccion.setLongitud(longitud);
				Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
				Bundle bundle=new Bundle();
				bundle.putString("procedencia", "prediccion");
				consultarServicios.putExtras(bundle);
				Infolluvia.this.startActivityForResult(consultarServicios, 0);
			}
		}else{
			tvLocalidad.setText("No tienes configurada ninguna localidad. Para ver la previsión debes seleccionar una en Configuración.");
			tvPredMaxHoy.setVisibility(TextView.GONE);
			tvPredMinHoy.setVisibility(TextView.GONE);
			tvPredMaxManana.setVisibility(TextView.GONE);
			tvPredMinManana.setVisibility(TextView.GONE);
			tvHoy.setVisibility(TextView.GONE);
			tvManana.setVisibility(TextView.GONE);
			tvSolsale.setVisibility(TextView.GONE);
			tvCotaNieve.setVisibility(TextView.GONE);
			imPredHoyDia.setVisibility(ImageView.GONE);
			imPredHoyNoche.setVisibility(ImageView.GONE);
			imPredMananaDia.setVisibility(ImageView.GONE);
			imPredMananaNoche.setVisibility(ImageView.GONE);
			lyPrediccion.setVisibility(LinearLayout.GONE);
		}	
	}
	
	/**
	 * Dispatches on the request code set by each launch. In cases 1, 2, 5, 6 and 9, resultCode 1
	 * is shown as a connection or mobile-data error, and any other non-OK code gets a more general
	 * message.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	    	case 0: {
		        // Request 0 answers a forecast fetch. The new values are read from the static
		        // datosPrediccion, and a null locality means nothing is drawn or saved.
		        if(resultCode==Activity.RESULT_OK){
		        	if(Infolluvia.datosPrediccion.getLocalidad()!=null){
						tvPredMaxHoy.setVisibility(TextView.VISIBLE);
						tvPredMinHoy.setVisibility(TextView.VISIBLE);
						tvPredMaxManana.setVisibility(TextView.VISIBLE);
						tvPredMinManana.setVisibility(TextView.VISIBLE);
						tvHoy.setVisibility(TextView.VISIBLE);
						tvManana.setVisibility(TextView.VISIBLE);
						tvSolsale.setVisibility(TextView.VISIBLE);
						
						Display display = getWindowManager().getDefaultDisplay(); 
						if(localizacion.length()>10 && !localizacion.contains(" ") && (display.getWidth() < 500 || display.getHeight() < 500)){
						    tvLocalidad.setTextScaleX(0.5f);
						}else if(localizacion.length()>20 && (display.getWidth() < 500 || display.getHeight() < 500)){
							tvLocalidad.setTextScaleX(0.5f);
						}						
											
						tvLocalidad.setText(Infolluvia.datosPrediccion.getLocalidad() +" \n ("+Infolluvia.datosPrediccion.getAltitud()+")");
						tvPredMaxHoy.setText(Infolluvia.datosPrediccion.getTmaxHoy()+"º");
						tvPredMinHoy.setText(Infolluvia.datosPrediccion.getTminHoy()+"º");
						tvPredMaxManana.setText(Infolluvia.datosPrediccion.getTmaxManana()+"º");
						tvPredMinManana.setText(Infolluvia.datosPrediccion.getTminManana()+"º");
						tvSolsale.setText("Sol sale: "+Infolluvia.datosPrediccion.getSolSale()+"  Sol se pone: "+Infolluvia.datosPrediccion.getSolPone());
						
						// A null snow level is treated like the "10000" marker and hides the line.
						if(Infolluvia.datosPrediccion.getCotaNieve()==null || Infolluvia.datosPrediccion.getCotaNieve().equalsIgnoreCase("10000")){
							tvCotaNieve.setVisibility(TextView.GONE);
						}else{
							tvCotaNieve.setVisibility(TextView.VISIBLE);
							int intAltitud=0;
							int intCotaNieve=0;
							if(!Infolluvia.datosPrediccion.getAltitud().equals("")){
								intAltitud=new Integer(Infolluvia.datosPrediccion.getAltitud().substring(0,Infolluvia.datosPrediccion.getAltitud().indexOf("m")-1)).intValue();
							}
							if(!Infolluvia.datosPrediccion.getCotaNieve().equals("")){
								intCotaNieve=new Integer(Infolluvia.datosPrediccion.getCotaNieve()).intValue();
							}
							if(intAltitud>intCotaNieve){
								tvCotaNieve.setBackgroundColor(0xFFFF0000);
							}else{
								// Clearing the background matters because this view may still be
								// red from an earlier draw.
								tvCotaNieve.setBackgroundResource(0);
							}
							tvCotaNieve.setText("Cota de Nieve: "+Infolluvia.datosPrediccion.getCotaNieve()+"m.");
						}
						
						lyPrediccion.setVisibility(LinearLayout.VISIBLE);
						imPredHoyDia.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredHoyDia,Infolluvia.datosPrediccion.getPredHoyDia());
						imPredHoyNoche.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredHoyNoche,Infolluvia.datosPrediccion.getPredHoyNoche());
						imPredMananaDia.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredMananaDia,Infolluvia.datosPrediccion.getPredMananaDia());
						imPredMananaNoche.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredMananaNoche,Infolluvia.datosPrediccion.getPredMananaNoche());
						
						// Values are saved only when a cpAemet came back. The locality, forecast,
						// altitude, snow level and coordinates then replace the stored ones.
						if(Infolluvia.datosPrediccion.getCpAemet()!=null){
							SharedPreferences settings=getSharedPreferences("perfil", 0);
				            SharedPreferences.Editor editor = settings.edit();
						    editor.putString("localizacion",Infolluvia.datosPrediccion.getLocalidad());
						    editor.putString("cpAemet", Infolluvia.datosPrediccion.getCpAemet());
						    int hoy=Comun.getYearMonthDay(new Date());
					        // Saving today's date lets onCreate skip the refetch for
					        // the rest of the day.
					        editor.putInt("diaCalculoPrediccion",hoy);
					        editor.putString("maxHoy", Infolluvia.datosPrediccion.getTmaxHoy());
					        editor.putString("minHoy", Infolluvia.datosPrediccion.getTminHoy());
					        editor.putString("maxManana", Infolluvia.datosPrediccion.getTmaxManana());
					        editor.putString("minManana", Infolluvia.datosPrediccion.getTminManana());
					        editor.putString("solSale", Infolluvia.datosPrediccion.getSolSale());
					        editor.putString("solPone", Infolluvia.datosPrediccion.getSolPone());
					        editor.putString("altitud", Infolluvia.datosPrediccion.getAltitud());
					        editor.putString("cotaNieve", Infolluvia.datosPrediccion.getCotaNieve());
					        editor.putString("latitud", Infolluvia.datosPrediccion.getLatitud());
					        editor.putString("longitud", Infolluvia.datosPrediccion.getLongitud());
					        // Icon codes are written only when present, so a missing code keeps
					        // the one saved earlier.
					        if(Infolluvia.datosPrediccion.getPredHoyDia()!=null){
					        	editor.putString("predHoyDia", Infolluvia.datosPrediccion.getPredHoyDia());
					        }
					        if(Infolluvia.datosPrediccion.getPredHoyNoche()!=null){
					        	editor.putString("predHoyNoche", Infolluvia.datosPrediccion.getPredHoyNoche());
					        }
					        if(Infolluvia.datosPrediccion.getPredMananaDia()!=null){
					        	editor.putString("predMananaDia", Infolluvia.datosPrediccion.getPredMananaDia());
					        }
					        if(Infolluvia.datosPrediccion.getPredMananaNoche()!=null){
					        	editor.putString("predMananaNoche", Infolluvia.datosPrediccion.getPredMananaNoche());
					        }
					        editor.commit();
						}					
		        	}
		        }else{
	        		// Any non-OK result here, including RESULT_CANCELED, gets the connection
	        		// message. The place name stays visible and every forecast view is hidden.
	        		alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
	        		if(localizacion.equalsIgnoreCase("")){
	        			tvLocalidad.setText("No tienes configurada ninguna localidad. Para ver la previsión debes seleccionar una en Configuración.");
	        		}else{
	        			tvLocalidad.setText(localizacion);
	        		}
	        		tvPredMaxHoy.setVisibility(TextView.GONE);
	        		tvPredMinHoy.setVisibility(TextView.GONE);
	        		tvPredMaxManana.setVisibility(TextView.GONE);
	        		tvPredMinManana.setVisibility(TextView.GONE);
	        		tvHoy.setVisibility(TextView.GONE);
	        		tvManana.setVisibility(TextView.GONE);
	        		tvSolsale.setVisibility(TextView.GONE);
	        		tvCotaNieve.setVisibility(TextView.GONE);
	        		imPredHoyDia.setVisibility(ImageView.GONE);
	        		imPredHoyNoche.setVisibility(ImageView.GONE);
	        		imPredMananaDia.setVisibility(ImageView.GONE);
	        		imPredMananaNoche.setVisibility(ImageView.GONE);
	        		lyPrediccion.setVisibility(LinearLayout.GONE);	        		
		        }		    
		        break;
	    	}
	    	case 1: {
	    		if(resultCode==Activity.RESULT_OK){
		    		// Request 1 is the download for either animation, and success opens
		    		// AnimacionActivity.
		    		Intent animacionActivity = new Intent(Infolluvia.this,AnimacionActivity.class);
		    		Infolluvia.this.startActivity(animacionActivity);			        	
		        }else{
		        	if(resultCode==1){
		        		alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener los datos en este momento.", Infolluvia.this);
		        	}
		        }		    
		        break;
	    	}
	    	case 2: {
	    		if(resultCode==Activity.RESULT_OK){
	    			// RegionalesActivity returns the chosen region under "nombre". It is passed on
	    			// as "provincia" for the regional download, whose answer comes back as request
	    			// 1.
	    			String nombre=data.getStringExtra("nombre");
		    		animacion=true;
		    		Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
		    		Bundle bundle2=new Bundle();
		    		bundle2.putString("procedencia", "animacionRegionales");
		    		bundle2.putString("provincia", nombre);
		    		consultarServicios.putExtras(bundle2);
		    		Infolluvia.this.startActivityForResult(consultarServicios, 1);		
		        }else{
		        	if(resultCode==1){
		        		alerta.mostrarEmergenteSinAcciones("Aviso", "Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso", "No ha sido posible obtener los datos en este momento.", Infolluvia.this);
		        	}
		        }		    
		        break;
	    	}
	    	case 4: {
	    		if(resultCode==Activity.RESULT_OK){
	    			//SHARED PREFERENCES
					SharedPreferences settings=getSharedPreferences("perfil", 0);
					String localizacionAutomatica=settings.getString("localizacionAutomatica","N");
					String cpAemet=settings.getString("cpAemet","");
					// The localizacion field is refreshed here too, so later cases compare against
					// the place chosen in configuration.
					localizacion=settings.getString("localizacion","");
					String maxHoy=settings.getString("maxHoy","--");
					String minHoy=settings.getString("minHoy","--");
					String maxManana=settings.getString("maxManana","--");
					String minManana=settings.getString("minManana","--");
					String solSale=settings.getString("solSale","--");
					String solPone=settings.getString("solPone","--");
					String altitud=settings.getString("altitud","--");
					String cotaNieve=settings.getString("cotaNieve", "10000");
					String predHoyDia=settings.getString("predHoyDia","");
					String predHoyNoche=settings.getString("predHoyNoche","");
					String predMananaDia=settings.getString("predMananaDia","");
					String predMananaNoche=settings.getString("predMananaNoche","");

					if(!localizacion.equals("")){
						tvPredMaxHoy.setVisibility(TextView.VISIBLE);
						tvPredMinHoy.setVisibility(TextView.VISIBLE);
						tvPredMaxManana.setVisibility(TextView.VISIBLE);
						tvPredMinManana.setVisibility(TextView.VISIBLE);
						tvHoy.setVisibility(TextView.VISIBLE);
						tvManana.setVisibility(TextView.VISIBLE);
						tvSolsale.setVisibility(TextView.VISIBLE);
						
						Display display = getWindowManager().getDefaultDisplay(); 
						if(localizacion.length()>10 && !localizacion.contains(" ") && (display.getWidth() < 500 || display.getHeight() < 500)){
						    tvLocalidad.setTextScaleX(0.5f);
						}else if(localizacion.length()>20 && (display.getWidth() < 500 || display.getHeight() < 500)){
							tvLocalidad.setTextScaleX(0.5f);
						}						
						
						tvLocalidad.setText(localizacion +" \n ("+altitud+")");
						tvPredMaxHoy.setText(maxHoy+"º");
						tvPredMinHoy.setText(minHoy+"º");
						tvPredMaxManana.setText(maxManana+"º");
						tvPredMinManana.setText(minManana+"º");
						tvSolsale.setText("Sol sale: "+solSale+"  Sol se pone: "+solPone);
						
						if(cotaNieve.equalsIgnoreCase("10000")){
							tvCotaNieve.setVisibility(TextView.GONE);
						}else{
							tvCotaNieve.setVisibility(TextView.VISIBLE);
							int intAltitud=0;
							int intCotaNieve=0;
							if(!altitud.equals("")){
								intAltitud=new Integer(altitud.substring(0,altitud.indexOf("m")-1)).intValue();
							}
							if(!cotaNieve.equals("")){
								intCotaNieve=new Integer(cotaNieve).intValue();
							}
							// Same red rule as in onCreate. The else branch clears a red
							// background left from an earlier place that lay above its snow level.
							if(intAltitud>intCotaNieve){
								tvCotaNieve.setBackgroundColor(0xFFFF0000);
							}else{
								tvCotaNieve.setBackgroundResource(0);
							}
							tvCotaNieve.setText("Cota de Nieve: "+cotaNieve+"m.");
						}
						
						lyPrediccion.setVisibility(LinearLayout.VISIBLE);
						imPredHoyDia.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredHoyDia,predHoyDia);
						imPredHoyNoche.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredHoyNoche,predHoyNoche);
						imPredMananaDia.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredMananaDia,predMananaDia);
						imPredMananaNoche.setVisibility(ImageView.VISIBLE);
						establecerImagen(imPredMananaNoche,predMananaNoche);
					}
	    		}
			    
			    
		        break;
	    	}
	    	case 5: {
	    		if(resultCode==Activity.RESULT_OK){
		    		// Request 8 matches no case in this switch, so UltimaImagenActivity's result
		    		// is not handled here.
		    		Intent ultimaImagenActivity = new Intent(Infolluvia.this,UltimaImagenActivity.class);
		    		Infolluvia.this.startActivityForResult(ultimaImagenActivity,8);				        	
		        }else{
		        	if(resultCode==1){
		        		alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener los datos en este momento.", Infolluvia.this);
		        	}
		        }		    
		        break;
	    	}	    	
	    	case 6: {
	    		if(resultCode==Activity.RESULT_OK){
		    		Intent regionalesActivity = new Intent(Infolluvia.this,RegionalesActivity.class);
		    		Bundle bundle=new Bundle();
					bundle.putString("origen", "principal");
					regionalesActivity.putExtras(bundle);
		    		Infolluvia.this.startActivity(regionalesActivity);		
		        }else{
		        	if(resultCode==1){
		        		alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener los datos en este momento.", Infolluvia.this);
		        	}
		        }		    
		        break;
	    	}
	    	case 7: {
	    		// Request 7 always goes on to a forecast fetch. It uses the place chosen in
	    		// ObtenerLocalizacion when that screen returns OK, and "Madrid" otherwise. The
	    		// fetch answers as request 0, which also saves the place.
	    		String localidad="Madrid";
	    		if(resultCode==Activity.RESULT_OK){
			        localidad=data.getStringExtra("nombre");
			    }
			    Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
	    		Bundle bundle2=new Bundle();
	    		bundle2.putString("procedencia", "configuracion");
	    		bundle2.putString("municipio", localidad);
	    		consultarServicios.putExtras(bundle2);
	    		Infolluvia.this.startActivityForResult(consultarServicios, 0);
		        break;
	    	}
	    	case 9: {
		        if(resultCode==Activity.RESULT_OK){
		        	// Request 9 answers the automatic lookup. A locality different from the saved
		        	// one is stored with its coordinates, and a forecast is requested at once. The
		        	// same locality is refetched only if the saved forecast is not from today. For
		        	// example, moving away from the saved place always fetches, while staying put
		        	// with a forecast saved earlier today fetches nothing.
		        	if(Infolluvia.datosPrediccion.getLocalidad()!=null && !localizacion.equalsIgnoreCase(Infolluvia.datosPrediccion.getLocalidad())){
			        	SharedPreferences settings=getSharedPreferences("perfil", 0);
			            SharedPreferences.Editor editor = settings.edit();
					    editor.putString("localizacion",Infolluvia.datosPrediccion.getLocalidad());
					    editor.putString("latitud", Infolluvia.datosPrediccion.getLatitud());
					    editor.putString("longitud", Infolluvia.datosPrediccion.getLongitud());
				        editor.commit();
						Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
						Bundle bundle2=new Bundle();
						bundle2.putString("procedencia", "prediccion");
						consultarServicios.putExtras(bundle2);
						Infolluvia.this.startActivityForResult(consultarServicios, 0);
		        	}else if(Infolluvia.datosPrediccion.getLocalidad()!=null && localizacion.equalsIgnoreCase(Infolluvia.datosPrediccion.getLocalidad())){
		        		// The comparison uses the field read in onCreate; case 0 writes the new
		        		// day only to preferences.
		        		int hoy=Comun.getYearMonthDay(new Date());
						if(hoy!=diaCalculoPrediccion){
							Intent consultarServicios = new Intent(Infolluvia.this,ConsultarServicios.class);
							Bundle bundle2=new Bundle();
							bundle2.putString("procedencia", "prediccion");
							consultarServicios.putExtras(bundle2);
							Infolluvia.this.startActivityForResult(consultarServicios, 0);
						}
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener la localidad donde estás", Infolluvia.this);
		        		if(localizacion.equalsIgnoreCase("")){
		        			tvLocalidad.setText("No tienes configurada ninguna localidad. Para ver la previsión debes seleccionar una en Configuración.");
		        		}else{
		        			tvLocalidad.setText(localizacion);
		        		}
		        		tvPredMaxHoy.setVisibility(TextView.GONE);
		        		tvPredMinHoy.setVisibility(TextView.GONE);
		        		tvPredMaxManana.setVisibility(TextView.GONE);
		        		tvPredMinManana.setVisibility(TextView.GONE);
		        		tvHoy.setVisibility(TextView.GONE);
		        		tvManana.setVisibility(TextView.GONE);
		        		tvSolsale.setVisibility(TextView.GONE);
		        		tvCotaNieve.setVisibility(TextView.GONE);
		        		imPredHoyDia.setVisibility(ImageView.GONE);
		        		imPredHoyNoche.setVisibility(ImageView.GONE);
		        		imPredMananaDia.setVisibility(ImageView.GONE);
		        		imPredMananaNoche.setVisibility(ImageView.GONE);
		        		lyPrediccion.setVisibility(LinearLayout.GONE);	        		
		        	}
		        }else{
		        	// resultCode 1 means a connection or data problem; other failures say the
		        	// location could not be obtained. Either way the forecast views are hidden.
		        	if(resultCode==1){
		        		alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.", Infolluvia.this);
		        	}else{
		        		alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener la localidad donde estás", Infolluvia.this);
		        	}	
		        	if(localizacion.equalsIgnoreCase("")){
	        			tvLocalidad.setText("No tienes configurada ninguna localidad. Para ver la previsión debes seleccionar una en Configuración.");
	        		}else{
	        			tvLocalidad.setText(localizacion);
	        		}
	        		tvPredMaxHoy.setVisibility(TextView.GONE);
	        		tvPredMinHoy.setVisibility(TextView.GONE);
	        		tvPredMaxManana.setVisibility(TextView.GONE);
	        		tvPredMinManana.setVisibility(TextView.GONE);
	        		tvHoy.setVisibility(TextView.GONE);
	        		tvManana.setVisibility(TextView.GONE);
	        		tvSolsale.setVisibility(TextView.GONE);
	        		tvCotaNieve.setVisibility(TextView.GONE);
	        		imPredHoyDia.setVisibility(ImageView.GONE);
	        		imPredHoyNoche.setVisibility(ImageView.GONE);
	        		imPredMananaDia.setVisibility(ImageView.GONE);
	        		imPredMananaNoche.setVisibility(ImageView.GONE);
	        		lyPrediccion.setVisibility(LinearLayout.GONE);	        		
		        }		    
		        break;
	    	}	    	
	    }
	}
	
	@Override
    public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
    }	
	
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }
	
	/**
	 * Returns true only when Play Services reports SUCCESS. Any other status returns false without
	 * prompting the user.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }
	
	private String getRegistrationId(Context context) {
	    // Registration data lives in a preferences file named after this class, separate from
	    // "perfil".
	    final SharedPreferences prefs = getSharedPreferences(Infolluvia.class.getSimpleName(),Context.MODE_PRIVATE);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    // An empty string is the "no usable id" signal that the task checks for.
	    if (registrationId.length() == 0) {
	        Log.d(TAG, "Registro GCM no encontrado.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // A missing expiry reads as -1, which any current time exceeds, so the id counts as
	    // expired.
	    long expirationTime = prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);

	    // The formatted expiry date is used only in the log line.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
	    String expirationDate = sdf.format(new Date(expirationTime));
	    Log.d(TAG, "Registro GCM encontrado version=" + registeredVersion + ", expira=" + expirationDate+ ")");
	    int currentVersion = getAppVersion(context);
	    // Version is checked before expiry. Either a new versionCode or a passed expiry returns
	    // "", so the task registers again.
	    if (registeredVersion != currentVersion) {
	        Log.d(TAG, "Nueva versión de la aplicación.");
	        return "";
	    } else if (System.currentTimeMillis() > expirationTime) {
	        Log.d(TAG, "Registro GCM expirado.");
	        return "";
	    }
	    return registrationId;
	}	
	
	private static int getAppVersion(Context context) {
	    try {
	        // Reads the versionCode of this installed package. If the lookup of its own package
	        // name fails, the checked exception is rethrown unchecked to the caller.
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Error al obtener versión: " + e);
	    }
	}	
	
	private void setRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getSharedPreferences(Infolluvia.class.getSimpleName(),Context.MODE_PRIVATE);
	    // Storing the current versionCode lets getRegistrationId drop the id after the app is
	    // updated.
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // Expiry is now plus seven days: a call at 1,000,000,000,000 ms stores 1,000,604,800,000.
	    editor.putLong(PROPERTY_EXPIRATION_TIME,System.currentTimeMillis() + EXPIRATION_TIME_MS);
	    editor.commit();
	}	
	
	/**
	 * Registers the id with the server, appending it to the URL as given. Success means the
	 * service returned at least one token, and the request time is then saved as "tiempo" in
	 * "perfil". Any exception, network ones included, is printed and the method returns false.
	 */
	private boolean registroServidor(final String regId) {
		boolean reg=false;
		
		try {
			Date ahora = new Date();
			long tiempo=ahora.getTime();
			ArrayList<String> listaTokens = Comun.invocarServicio(URL_WERSERVICES_INSERTAR+"?regId="+regId+"&tiempo="+tiempo);
			if(listaTokens.size()>0){
				//con éxito
				SharedPreferences settings=getSharedPreferences("perfil", 0);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putLong("tiempo",tiempo);
		        editor.commit();
				reg=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return reg;
	}
	
	/**
	 * Asks the server whether it knows the id; a non-empty answer gives true. Nothing is stored,
	 * and exceptions give false.
	 */
	private boolean comprobarServidor(final String regId){
		boolean reg=false;
		
		try {
			ArrayList<String> listaTokens = Comun.invocarServicio(URL_WERSERVICES_COMPROBAR+"?regId="+regId);
			if(listaTokens.size()>0){
				//con éxito
				reg=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return reg;		
	}
	
	/**
	 * Works like registroServidor but calls the update endpoint, and also saves "tiempo" on
	 * success.
	 */
	private boolean actualizarServidor(final String regId){
		boolean reg=false;
		
		try {
			Date ahora = new Date();
			long tiempo=ahora.getTime();
			ArrayList<String> listaTokens = Comun.invocarServicio(URL_WERSERVICES_ACTUALIZAR+"?regId="+regId+"&tiempo="+tiempo);
			if(listaTokens.size()>0){
				//con éxito
				SharedPreferences settings=getSharedPreferences("perfil", 0);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putLong("tiempo",tiempo);
		        editor.commit();
				reg=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return reg;
	}		
	
    /**
     * Registration runs off the UI thread because gcm.register and the service calls block on the
     * network. The returned String is always "".
     */
    private class TareaRegistroGCM extends AsyncTask<Void,Integer,String> {
    	@Override
    	protected String doInBackground(Void... params) {
    		// With no usable stored id, a new one is obtained from GCM and sent to the server. It
    		// is saved locally only if the server accepted it, so after a failed server call the
    		// next start again finds no usable id.
    		if(regid.equals("")){
    			try {
        	        // gcm is normally created in onCreate before the task starts; this covers the
        	        // case where it is still null, using the application context.
        	        if (gcm == null) {
        	            gcm = GoogleCloudMessaging.getInstance(context);
        	        }
        	        regid = gcm.register(SENDER_ID);	        
        	        Log.d(TAG, "Registrado en GCM");
        	        
        	        boolean registrado=registroServidor(regid);
        	        if(registrado)setRegistrationId(context, regid);
        	    } catch (IOException ex) {
        	        Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
        	    }
    			
    		}else{
    			// Ya registrado: comprobar en el servidor y actualizar o volver a registrar
    			SharedPreferences settings=getSharedPreferences("perfil", 0);
    			// "tiempo" is the time of the last successful server call and defaults to 0. An
    			// earlier time triggers a check: a known id has its server entry refreshed,
    			// otherwise the id is registered again.
    			long tiempo=settings.getLong("tiempo", 0);
    			Date ahora = new Date();
    			long tiempoAhora=ahora.getTime();
    			if(tiempo<tiempoAhora){
    		        boolean comprobado=comprobarServidor(regid);
    		        if(comprobado){
    		        	actualizarServidor(regid);
    		        }else{
    		        	registroServidor(regid);
    		        }    				
    			}
    		}
    		
    		return "";
    	}
    }
	
	/**
	 * Maps a forecast icon code to a drawable. Matching ignores case, so "11N" also selects the
	 * night image. A null, empty or unlisted code gets i99. Codes ending in "n" pick a night
	 * variant where one exists, and several codes share an image: 44 uses i43, 24 uses i23, 34
	 * uses i33, 26 uses i25, 74 uses i73, 54 uses i53, 35 uses i36, and 45 and 46 both use i45n.
	 */
	private void establecerImagen(ImageView im,String dato){
		if(dato==null){
			im.setImageResource(R.drawable.i99);
		}else if(dato.equalsIgnoreCase("11")){
			im.setImageResource(R.drawable.i11);
		}else if(dato.equalsIgnoreCase("11n") ){
			im.setImageResource(R.drawable.i11n);
		}else if(dato.equalsIgnoreCase("12")){
			im.setImageResource(R.drawable.i12);
		}else if(dato.equalsIgnoreCase("12n")){
			im.setImageResource(R.drawable.i12n);
		}else if(dato.equalsIgnoreCase("13")){
			im.setImageResource(R.drawable.i13);
		}else if(dato.equalsIgnoreCase("13n")){
			im.setImageResource(R.drawable.i13n);
		}else if(dato.equalsIgnoreCase("14")){
			im.setImageResource(R.drawable.i14);
		}else if(dato.equalsIgnoreCase("14n")){
			im.setImageResource(R.drawable.i14n);
		}else if(dato.equalsIgnoreCase("15")){
			im.setImageResource(R.drawable.i15);
		}else if(dato.equalsIgnoreCase("16")){
			im.setImageResource(R.drawable.i16);
		}else if(dato.equalsIgnoreCase("17")){
			im.setImageResource(R.drawable.i17);
		}else if(dato.equalsIgnoreCase("17n")){
			im.setImageResource(R.drawable.i17n);
		}else if(dato.equalsIgnoreCase("43")){
			im.setImageResource(R.drawable.i43);
		}else if(dato.equalsIgnoreCase("43n")){
			im.setImageResource(R.drawable.i43n);
		}else if(dato.equalsIgnoreCase("44")){
			im.setImageResource(R.drawable.i43);
		}else if(dato.equalsIgnoreCase("44n")){
			im.setImageResource(R.drawable.i43n);
		}else if(dato.equalsIgnoreCase("45")){
			im.setImageResource(R.drawable.i45n); //No hay dia
		}else if(dato.equalsIgnoreCase("46")){
			im.setImageResource(R.drawable.i45n); //No hay dia
		}else if(dato.equalsIgnoreCase("23")){
			im.setImageResource(R.drawable.i23);
		}else if(dato.equalsIgnoreCase("23n")){
			im.setImageResource(R.drawable.i23n);
		}else if(dato.equalsIgnoreCase("24")){
			im.setImageResource(R.drawable.i23);
		}else if(dato.equalsIgnoreCase("24n")){
			im.setImageResource(R.drawable.i23n);
		}else if(dato.equalsIgnoreCase("25")){
			im.setImageResource(R.drawable.i25);
		}else if(dato.equalsIgnoreCase("26")){
			im.setImageResource(R.drawable.i25);
		}else if(dato.equalsIgnoreCase("71")){
			im.setImageResource(R.drawable.i71);
		}else if(dato.equalsIgnoreCase("71n")){
			im.setImageResource(R.drawable.i71n);
		}else if(dato.equalsIgnoreCase("72")){
			im.setImageResource(R.drawable.i72);
		}else if(dato.equalsIgnoreCase("72n")){
			im.setImageResource(R.drawable.i72n);
		}else if(dato.equalsIgnoreCase("73")){
			im.setImageResource(R.drawable.i73);
		}else if(dato.equalsIgnoreCase("74")){
			im.setImageResource(R.drawable.i73);
		}else if(dato.equalsIgnoreCase("33")){
			im.setImageResource(R.drawable.i33);
		}else if(dato.equalsIgnoreCase("33n")){
			im.setImageResource(R.drawable.i33n);
		}else if(dato.equalsIgnoreCase("34")){
			im.setImageResource(R.drawable.i33);
		}else if(dato.equalsIgnoreCase("34n")){
			im.setImageResource(R.drawable.i33n);
		}else if(dato.equalsIgnoreCase("35")){
			im.setImageResource(R.drawable.i36);
		}else if(dato.equalsIgnoreCase("36")){
			im.setImageResource(R.drawable.i36);
		}else if(dato.equalsIgnoreCase("51")){
			im.setImageResource(R.drawable.i51);
		}else if(dato.equalsIgnoreCase("51n")){
			im.setImageResource(R.drawable.i51n);
		}else if(dato.equalsIgnoreCase("52")){
			im.setImageResource(R.drawable.i52);
		}else if(dato.equalsIgnoreCase("52n")){
			im.setImageResource(R.drawable.i52n);
		}else if(dato.equalsIgnoreCase("53")){
			im.setImageResource(R.drawable.i53);
		}else if(dato.equalsIgnoreCase("54")){
			im.setImageResource(R.drawable.i53);
		}else if(dato.equalsIgnoreCase("61")){
			im.setImageResource(R.drawable.i51);
		}else if(dato.equalsIgnoreCase("61n")){
			im.setImageResource(R.drawable.i51n);
		}else if(dato.equalsIgnoreCase("62")){
			im.setImageResource(R.drawable.i52);
		}else if(dato.equalsIgnoreCase("62n")){
			im.setImageResource(R.drawable.i52n);
		}else if(dato.equalsIgnoreCase("63")){
			im.setImageResource(R.drawable.i53);
		}else if(dato.equalsIgnoreCase("64")){
			im.setImageResource(R.drawable.i53);
		}else{
			im.setImageResource(R.drawable.i99);
		}
	}    	
	
}
