package mpds.infolluvia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.RemoteViews;

import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Home screen widget that downloads a radar image and turns coloured pixels near the centre into a
 * rain percentage and icon. It schedules its own next refresh with AlarmManager.
 */
public class MiWidget extends AppWidgetProvider {

    private AppWidgetManager appWidgetManag;
    private Context contexto;
    private String mensaje;
    private String actualizado="";
    private int idWidget;
    public Bitmap imagen = null;
    private PendingIntent pendingIntent;
    /**
     * Each instance's own, so refreshes running at the same time keep their results apart. It
     * always holds digits followed by "%", which the parsing and notification checks rely on.
     */
    private String porcentaje = "0%";
    private int icono=0;
    private boolean ok=false;
    private long intervaloActualizacion = 2 * (1000*60*60*6); // Cada 12 horas como máximo
    private boolean indManual;
    MediaPlayer sound;
    
	// Umbrales de distancia al centro del radar
	private static final int CERCA = 50;
	/**
	 * Used as a pixel count threshold, while CERCA and LEJOS are distances from the centre.
	 */
	private static final int MEDIANA = 50;
	private static final int LEJOS = 100;
	
	private static final int PEQUE = 2;
	/**
	 * Counts above this many sampled pixels are treated as a large area.
	 */
	private static final int GRANDE = 300; // PARA FILTRAR LAS NEBULOSIDADES
    
    private static final String COLOR1 = "FF0000FC"; // Azul 1
    private static final String COLOR2 = "FF0094FC"; // Azul 2
    private static final String COLOR3 = "FF00FCFC"; // Azul 3
    private static final String COLOR4 = "FF428323"; // Verde huner
    private static final String COLOR5 = "FF00C000"; // Verde medio
    private static final String COLOR6 = "FF00FF00"; // Verde flúor - ampolleta
    private static final String COLOR7 = "FFFEFF00"; // Amarillo
    private static final String COLOR8 = "FFFEBB00"; // Naranja 1
    private static final String COLOR9 = "FFFE7F00"; // Naranja 2
    private static final String COLOR10 = "FFFE0000"; // Rojo
    private static final String COLOR11 = "FFC8005A"; // Lila o morado

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
        final int N = appWidgetIds.length;
        
        // Actualizo todos los widget, cada uno con su propia descarga y resultados
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            new MiWidget().actualizarWidget(context, appWidgetManager, appWidgetId, false);      
        }

    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Anulo la próxima actualización programada de cada widget eliminado
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent("mpds.infolluvia.ACTUALIZAR_WIDGET");
            alarmManager.cancel(PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	if (intent.getAction().equals("mpds.infolluvia.ACTUALIZAR_WIDGET")) {
	        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	// recuperamos la fecha de la próxima actualizacion
	        	SharedPreferences settings = context.getSharedPreferences("perfil", 0);
		        long proximaActualizacion = settings.getLong("proximaActualizacion", 0);
		        
		        // si la próxima actualización distan más de 1 minuto entonces actualización manual
		        long tiempoActual=System.currentTimeMillis();
		        // A scheduled alarm fires at or after proximaActualizacion, so the gap is then one
		        // minute or less and counts as automatic. A tap while the next update is still,
		        // say, 4 hours away counts as manual. The flag only changes how a failed download
		        // is shown and whether a 30 minute retry is scheduled.
		        if (proximaActualizacion>tiempoActual+(60 * 1000)) {
		        	actualizarWidget(context, widgetManager, widgetId, true);
		        }else {
		        	actualizarWidget(context, widgetManager, widgetId, false);
		        }
	        }
        }else if (intent.getAction().equals("mpds.infolluvia.CANCELAR_WIDGET")) {
	        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	cancelarWidget(context, widgetManager, widgetId, true);
	        }
	        
        }
    	
    	// Called after the custom actions so the standard widget broadcasts still reach onUpdate.
    	super.onReceive(context, intent);
    	
    }            
   
    /**
     * Redraws the result layout from the last saved values and marks the instance as manual.
     */
    public void cancelarWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean manual){
       	appWidgetManag=appWidgetManager;
       	idWidget=appWidgetId;
    	contexto=context;
    	indManual=manual;
        
    	// Recupero la localizacion guardada
    	SharedPreferences settings = contexto.getSharedPreferences("perfil", 0);
        String localizacion = settings.getString("localizacion", "");
                                       
        RemoteViews rv = new RemoteViews(contexto.getPackageName(), R.layout.miwidget2);                       

	    // Capturo el evento onClick en el imageview y actualizo
	    Intent intent = new Intent("mpds.infolluvia.ACTUALIZAR_WIDGET");
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);               
	    pendingIntent = PendingIntent.getBroadcast(contexto, idWidget, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    rv.setOnClickPendingIntent(R.id.actualizar, pendingIntent);
        
		// Recupero los últimos datos guardados
		long ultimaActualizacion = settings.getLong("ultimaActualizacion", 0);
		// Defaults of 50% and the sun icon are shown before any successful update has been saved.
		int porcentajeGuardado=settings.getInt("porcentajeGuardado", 50);
		int ultimoIcono = settings.getInt("ultimoIcono", R.drawable.sol);
		
		// Zero means no update has ever succeeded, so no time is shown.
		if (ultimaActualizacion>0) {
			// Convierto la fecha a un formato adecuado
			Calendar calendarAct=Calendar.getInstance();
			calendarAct.setTimeInMillis(ultimaActualizacion);
			String hora = calendarAct.getTime().toLocaleString();
		
			// Assumes toLocaleString puts the date in the first ten characters and a separator at
			// index 10. The text after it becomes the time line.
			rv.setTextViewText(R.id.tvActualizado, "Actualizado:\n" + hora.substring(0,10) + "\n" + hora.substring(11,hora.length()));
		}else {
			rv.setTextViewText(R.id.tvActualizado, "Sin\n actualizar");
		}
		rv.setTextViewText(R.id.tvPorcentaje, porcentajeGuardado + "%");
		rv.setImageViewResource(R.id.imPorcentaje, ultimoIcono);
		rv.setTextViewText(R.id.tvProbabilidad, "Probabilidad de lluvia\n" + localizacion);
	                   
        appWidgetManag.updateAppWidget(idWidget,rv);
        
    }
        
    /**
     * Shows an "Actualizando" state with a cancel tap target on the icon, and starts the download
     * thread only if it is not running.
     */
    public void actualizarWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean manual){
       	appWidgetManag=appWidgetManager;
       	idWidget=appWidgetId;
    	contexto=context;
    	indManual=manual;
    	
        // Lanzo la descarga si no está ya en marcha
    	if (!threadWidget.isAlive()){
    		threadWidget.start();
    	}            
        
        // Recupero la localizacion guardada
    	SharedPreferences settings = contexto.getSharedPreferences("perfil", 0);
        String localizacion = settings.getString("localizacion", "");
                                       
		// Recupero el último porcentaje e icono guardados
		int porcentajeGuardado=settings.getInt("porcentajeGuardado", 50);
		int ultimoIcono = settings.getInt("ultimoIcono", R.drawable.sol);
                                                    
        // Get the layout for the App Widget and attach an on-click listener to the buttons
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.miwidget);                       

        // Update the widget
        rv.setImageViewResource(R.id.imPorcentaje, R.drawable.ic_menu_revert);
        rv.setTextViewText(R.id.tvProbabilidad, "Probabilidad de lluvia\n" + localizacion);
        rv.setTextViewText(R.id.tvPorcentaje, "Cancelar");
        rv.setTextViewText(R.id.tvActualizado, "\nActualizando");
        
        
   		// Capturo el evento onClick en el imageview y cancelo
	    Intent intent2 = new Intent("mpds.infolluvia.CANCELAR_WIDGET");
	    intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);               
	    pendingIntent = PendingIntent.getBroadcast(contexto, idWidget, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
	    rv.setOnClickPendingIntent(R.id.imPorcentaje, pendingIntent);
                   
        appWidgetManag.updateAppWidget(idWidget,rv);

        // Apply the updates.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        
    }

    /**
     * Runs the connectivity check, download and analysis off the main thread. Results go only into
     * fields and preferences, and the widget itself is redrawn by actualizarResultados.
     */
    Thread threadWidget = new Thread() {
    	
		public void run() {
			
			// A failed connection check skips the download entirely and leaves ok false.
			if (comprobarConexion()) {
		        try {

			        // Obtengo datos del perfil
			    	SharedPreferences settings = contexto.getSharedPreferences("perfil", 0);
			    	String localizacion=settings.getString("localizacion", "");
			    	String cp=settings.getString("cp", "");
			    	int porcentajeGuardado=settings.getInt("porcentajeGuardado", 50);
			    	long ultimaActualizacion=settings.getLong("ultimaActualizacion", 0);
				        
			    	// Both the place name and the code are required. Otherwise no download is
			    	// attempted and the user is asked to set a location.
			    	if ((!localizacion.equals("")) && (!cp.equals(""))){
				    	// Obtengo la URL del radar
				    	String urlRadar = Comun.getUrlRadarCP(cp);
				    	       
				        imagen = Comun.capturarImagenWeb(urlRadar);
				        
				        // A null image counts as a failure. procesarDatosImagen is not called,
				        // since it needs imagen.
				        if (imagen==null) {
				        	
				        	// Recupero fecha y hora actual
			        		Calendar calendario = new GregorianCalendar();
			        		String hora = calendario.getTime().toLocaleString();
			        		
				        	mensaje="No hay datos actualizados.";
				        	
		        			actualizado="Actualizado:\n" + hora.substring(0,10) + "\n" + hora.substring(11,hora.length());
			        		
				        	
				        	ok=false;
				    	}else {
				    		
				    		procesarDatosImagen();
		
				    		// Averiguo momento de la proxima actualizacion
				    		int porcentajeInt = new Integer(porcentaje.substring(0, porcentaje.length()-1)).intValue();
				    		
				    		// Recupero el intervalo que propongo por defecto
				    		intervaloActualizacion = (1000*60*60*12);  // 12 horas
				    		
				    		// The new percentage is compared with the one stored by the previous
				    		// run to pick the next interval. Below 20% and not rising, or below
				    		// 20% with the old value under 10, takes the low-rain path. Rising or
				    		// steady below 65 waits 4 hours, rising or steady at 65 or more waits
				    		// 1 hour, falling at 65 or more waits 2 hours, and falling below 65
				    		// waits 8 hours.
				    		if (((porcentajeGuardado>=porcentajeInt) && (porcentajeInt<20)) || ((porcentajeGuardado<10) && (porcentajeInt<20))) {
				    			
				    			// calculo el intervalo de actualizacion
				    			long intervaloEntreActualizaciones = System.currentTimeMillis() - ultimaActualizacion;
				    			
				    			// Decay step: a stored value of 1 to 10, with more than an hour
				    			// since the last success, replaces the computed result with the
				    			// stored value minus one. For example, stored 10 and a new "10%"
				    			// give "9%" with a 12 hour wait. Repeated runs can only lower it
				    			// by one per run.
				    			if ((porcentajeGuardado>0) && (porcentajeGuardado<=10) && (intervaloEntreActualizaciones>(1000*60*60))) {
					    			porcentajeGuardado = porcentajeGuardado - 1;
					    			porcentaje = porcentajeGuardado + "%";
					    			// Re-parsed so the value saved below matches the text just
					    			// written to porcentaje.
					    			porcentajeInt = new Integer(porcentaje.substring(0, porcentaje.length()-1)).intValue();
					    			
					    			intervaloActualizacion = (1000*60*60*12);  // 12 horas
				    			}else if (porcentajeGuardado==0) {
				    				porcentaje = porcentajeGuardado + "%";
					    			porcentajeInt = new Integer(porcentaje.substring(0, porcentaje.length()-1)).intValue();
					    			
					    			intervaloActualizacion = (1000*60*60*12);  // 12 horas
				    			}else {
					    			
					    			intervaloActualizacion = (1000*60*60*8);  // 8 horas
				    			}
				    			
				    		}else if ((porcentajeGuardado>porcentajeInt) && (porcentajeInt<65)) {

				    			intervaloActualizacion = (1000*60*60*8);  // 8 horas
				    			
				    		}else if ((porcentajeGuardado>porcentajeInt) && (porcentajeInt>=65)) {

				    			intervaloActualizacion = (1000*60*60*2);  // 2 horas
				    			
					    	}else if ((porcentajeGuardado<=porcentajeInt) && (porcentajeInt<65)) {

				    			intervaloActualizacion = (1000*60*60*4);  // 4 horas
					    		
					    	}else if ((porcentajeGuardado<=porcentajeInt) && (porcentajeInt>=65)) {

				    			intervaloActualizacion = (1000*60*60*1);  // 1 hora
				    			
					    	}
				    		
				    		// Recupero fecha y hora actual
			        		Calendar calendario = Calendar.getInstance();
			                calendario.setTimeInMillis(System.currentTimeMillis());
			        		String hora = calendario.getTime().toLocaleString();
			        		
				        	mensaje="Probabilidad de lluvia\n" + localizacion;
				        	
			        		actualizado="Actualizado:\n" + hora.substring(0,10) + "\n" + hora.substring(11,hora.length());
			        		
	                		// Guardo el perfil editado
	        		    	SharedPreferences.Editor editor = settings.edit();
	        		    	editor.putInt("porcentajeGuardado", porcentajeInt);
	        		    	editor.putInt("ultimoIcono", icono);
	        	            editor.putLong("ultimaActualizacion", System.currentTimeMillis());
	        	            // Saved before the results are drawn, so onReceive can classify the
	        	            // next broadcast against it.
	        	            editor.putLong("proximaActualizacion", System.currentTimeMillis() + intervaloActualizacion);  // Guardo el momento de la proxima actualización
	        		        editor.commit();
	        		        
	        		        ok=true;
					    }
				            				    		
			    	}else {
	        			mensaje="Primero debes indicar una localización.";
			    		
	        			ok=false;
			    	}				        
			    	
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	mensaje="No hay datos actualizados.";
				}
			}else {
        		mensaje="No se ha obtenido conexión.";
	        	
        		ok=false; 
			}

	        // Añadimos la tarea para lanzar los resultados
	        handler.post(actualizarResultados);
		}

    };

	/** creamos el manejador que actualizará los resultados en el thread principal */
	private Handler handler = new Handler();

    // Actualizo los resultados
	final Runnable actualizarResultados = new Runnable() {
		// Runs on the thread that created the handler. It rebuilds the widget from the fields and
		// preferences left by threadWidget.
		public void run() {
	        // Recupero el perfil
	    	SharedPreferences settings = contexto.getSharedPreferences("perfil", 0);
	        String localizacion = settings.getString("localizacion", "");
			String altitud = settings.getString("altitud", "");
			String cotaNieve = settings.getString("cotaNieve", "");
			
			int intAltitud = 0;
	        int intCotaNieve = 0;
			if (!altitud.equals(""))
	        	intAltitud = new Integer(altitud.substring(0, altitud.indexOf("m")-1)).intValue();
	        	
	        if (!cotaNieve.equals(""))
	        	intCotaNieve = new Integer(cotaNieve).intValue();
	        
	    	// An empty location means first use: a layout with configure and refresh buttons is
	    	// shown, and no alarm is set.
	    	if (localizacion.equals("")) {
	    		// Si está primera vez ponemos el botón de configuración
		        RemoteViews rv = new RemoteViews(contexto.getPackageName(), R.layout.miwidget0);                       
		    	        
		        Intent intent = new Intent(contexto, ConfiguracionActivity.class);
		        PendingIntent pi = PendingIntent.getActivity(contexto, 0, intent, 0);
		        rv.setOnClickPendingIntent(R.id.btnConfig, pi);
	    	    
	    	    // Capturo el evento onClick en el imageview y actualizo
			    Intent intent2 = new Intent("mpds.infolluvia.ACTUALIZAR_WIDGET");
			    intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);               
			    pendingIntent = PendingIntent.getBroadcast(contexto, idWidget, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			    rv.setOnClickPendingIntent(R.id.btnActualizar, pendingIntent);
	    	        	
	    	    // Apply the updates.
	    	    appWidgetManag.updateAppWidget(idWidget, rv);
	    	}else {
	    		// si ya hemos configurado el perfil
		        RemoteViews rv = new RemoteViews(contexto.getPackageName(), R.layout.miwidget2);                       
		        
			    // Capturo el evento onClick en el imageview y actualizo
			    Intent intent = new Intent("mpds.infolluvia.ACTUALIZAR_WIDGET");
			    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);               
			    // FLAG_UPDATE_CURRENT with request code idWidget gives one refresh PendingIntent
			    // per widget, and its extras are replaced on each call. The cancel intent has a
			    // different action, so it is a separate PendingIntent.
			    pendingIntent = PendingIntent.getBroadcast(contexto, idWidget, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    rv.setOnClickPendingIntent(R.id.actualizar, pendingIntent);
			    
    	        // configuramos el evento de actualizar
    	        AlarmManager alarmManager = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
    	        
    	        Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
    		    				
	    		if (ok) {
    	        	rv.setTextViewText(R.id.tvPorcentaje, porcentaje);
    	        	rv.setImageViewResource(R.id.imPorcentaje, icono);
    	        	
		        	// Recupero el permiso para notificaciones
		        	String permitirNotificaciones = settings.getString("notificaciones", "S");
		        	// Notifications are on unless the stored setting is something other than "S".
		        	if (permitirNotificaciones.equalsIgnoreCase("S")){
			        	// Notifico si hay nieve
		        		if (((porcentaje.startsWith("7")) || (porcentaje.startsWith("8")) || (porcentaje.startsWith("9")) || (porcentaje.equals("100%"))) && (porcentaje.length()>2) && (intAltitud>intCotaNieve)) {
		        			MediaPlayer.create(contexto, R.raw.nieve).start();
		        		}else {
		        			
		        			// Notifico si hay una lluvia suave, moderada o intensa
		    	        	if (porcentaje.startsWith("7") && (porcentaje.length()>2))
		    	        		MediaPlayer.create(contexto, R.raw.suave).start();
		    	        	if (porcentaje.startsWith("8") && (porcentaje.length()>2))
		    	        		MediaPlayer.create(contexto, R.raw.moderada).start();
		    	        	if ((porcentaje.startsWith("9") || porcentaje.equals("100%")) && (porcentaje.length()>2))
		    	        		MediaPlayer.create(contexto, R.raw.fuerte).start();
		        		}
		        	}
    	        }
	    		
	    		rv.setTextViewText(R.id.tvProbabilidad, mensaje);
    	        
    	        rv.setTextViewText(R.id.tvActualizado, actualizado);
    	        
    	        long ultimaActualizacion=settings.getLong("ultimaActualizacion", 0);
    	        
                // After a failed automatic run the widget keeps the last good percentage, icon and
                // time instead of the error text. A failed manual run leaves mensaje and
                // actualizado visible.
                if ((!ok) && (!indManual) && (ultimaActualizacion>0)) {
    	        	// Si no ha habido exito actualizo con los datos más nuevos
    	        	int porcentajeGuardado=settings.getInt("porcentajeGuardado", 50);
    	    		int ultimoIcono = settings.getInt("ultimoIcono", R.drawable.sol);
    	        	
    	        	
    	        	// Convierto la fecha a un formato adecuado
    	    		Calendar calendarAct=Calendar.getInstance();
    	    		calendarAct.setTimeInMillis(ultimaActualizacion);
    	    		String hora = calendarAct.getTime().toLocaleString();
    	    		
    	    		rv.setTextViewText(R.id.tvPorcentaje, porcentajeGuardado + "%");
    	        	rv.setImageViewResource(R.id.imPorcentaje, ultimoIcono);
    		        rv.setTextViewText(R.id.tvProbabilidad, "Probabilidad de lluvia\n" + localizacion);
    		        rv.setTextViewText(R.id.tvActualizado, "Actualizado:\n" + hora.substring(0,10) + "\n" + hora.substring(11,hora.length()));
    	        }

    	        if (ok) {
    	        	// proxima actualizacion dentro de algunas horas
	        		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + intervaloActualizacion, pendingIntent);
    	        }else if (!indManual){
    	        	// reintentar la descarga dentro de media hora
    	        	alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (1000*60*30), pendingIntent);
	        		SharedPreferences.Editor editor = settings.edit();
	        		// Moving proximaActualizacion to the retry time keeps the retry broadcast
	        		// within the one minute window, so onReceive treats it as automatic.
	        		editor.putLong("proximaActualizacion", System.currentTimeMillis() + (1000*60*30));
	        		editor.commit();
    	        }
    	               	                    	        
    	        // Apply the updates.
    	        appWidgetManag.updateAppWidget(idWidget, rv);
	    	}
    	}
	};

	// Compruebo si hay conexión abriendo una página conocida
	private static boolean comprobarConexion() {
		// Any exception while opening the connection counts as no connection.
		boolean conectado = false;
		try {
			URL url = new URL("http://www.google.es");
			URLConnection cnn = url.openConnection();
			cnn.getInputStream().close();
			conectado = true;
		} catch (Exception e) {
		}
		return conectado;
	}

	/**
	 * Reads imagen, which must be non-null. It writes the result into porcentaje (always digits
	 * followed by "%") and icono (a drawable id).
	 */
	public void procesarDatosImagen() {
		
		int centrox = imagen.getWidth() / 2;
		int centroy = (imagen.getHeight()-50) / 2;
		
		double distancia = 0;
		
		int cantidad=0;
		
		int pixeles1EncontradosCerca = 0;
		int pixeles1EncontradosMedio = 0;
		int pixeles1EncontradosLejos = 0;
		
		int pixeles2EncontradosCerca = 0;
		int pixeles2EncontradosMedio = 0;
		int pixeles2EncontradosLejos = 0;
		
		int pixeles3EncontradosCerca = 0;
		int pixeles3EncontradosMedio = 0;
		int pixeles3EncontradosLejos = 0;
		
		int pixeles4EncontradosCerca = 0;
		int pixeles4EncontradosMedio = 0;
		int pixeles4EncontradosLejos = 0;
		
		int pixeles5EncontradosCerca = 0;
		int pixeles5EncontradosMedio = 0;
		int pixeles5EncontradosLejos = 0;
		
		int pixeles6EncontradosCerca = 0;
		int pixeles6EncontradosMedio = 0;
		int pixeles6EncontradosLejos = 0;
		
		int pixeles7EncontradosCerca = 0;
		int pixeles7EncontradosMedio = 0;
		int pixeles7EncontradosLejos = 0;
		
		int pixeles8EncontradosCerca = 0;
		int pixeles8EncontradosMedio = 0;
		int pixeles8EncontradosLejos = 0;
		
		int pixeles9EncontradosCerca = 0;
		int pixeles9EncontradosMedio = 0;
		int pixeles9EncontradosLejos = 0;
		
		int pixeles10EncontradosCerca = 0;
		int pixeles10EncontradosMedio = 0;
		int pixeles10EncontradosLejos = 0;
		
		int pixeles11EncontradosCerca = 0;
		int pixeles11EncontradosMedio = 0;
		int pixeles11EncontradosLejos = 0;
        
		// Recorremos la imagen capturada
		for (int i=5; i<imagen.getWidth(); i=i+3) {
			// The bottom 30 rows are never sampled. centroy likewise ignores the bottom 50 rows
			// when placing the centre.
			for (int j=5; j<imagen.getHeight()-30; j=j+3) {
				// Tomo el color del punto en formato DEC ARGB
				String valorHex = Integer.toHexString( imagen.getPixel(i, j) );
				
				// Worked example: on a 400x450 image, centrox is 200 and centroy is (450-50)/2 =
				// 200. The pixel (205, 245) is sqrt(25 + 2025) ≈ 45.3 away and counts as near
				// (under CERCA).
				distancia = Math.sqrt( ( ( centrox - i ) * ( centrox - i ) ) + ( ( centroy - j ) * ( centroy - j ) ) );
				
				boolean tratarPixel = false;
				// Only pixels inside a circle of radius centrox are counted. The far band is
				// therefore 100 <= distance < centrox, and it is empty when the image is 201
				// pixels wide or less.
				if (distancia<centrox)
					tratarPixel = true;
				
				if (tratarPixel) {
					//
					// === Analizamos que color tiene el PIXEL
					//
					
					// azul 0 fila 1
					if (valorHex.equalsIgnoreCase(COLOR1)) {
						cantidad = cantidad + 12;
						
						// CERCA
						if (distancia<CERCA) {
							pixeles1EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles1EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles1EncontradosLejos++;
						}
					// azul 1 fila 2
					} else if (valorHex.equalsIgnoreCase(COLOR2)) {
						cantidad = cantidad + 18;
						
						// CERCA
						if (distancia<CERCA) {
							pixeles2EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles2EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles2EncontradosLejos++;
						}
					// azul 3 fila 3
					} else if (valorHex.equalsIgnoreCase(COLOR3)) {
						cantidad = cantidad + 24;

						// CERCA
						if (distancia<CERCA) {
							pixeles3EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles3EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles3EncontradosLejos++;
						}
					// color 1 fila 4
					} else if (valorHex.equalsIgnoreCase(COLOR4)) {
						cantidad = cantidad + 30;
						
						// CERCA
						if (distancia<CERCA) {
							pixeles4EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles4EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles4EncontradosLejos++;
						}
					// color 2 fila 5
					} else if (valorHex.equalsIgnoreCase(COLOR5)) {
						cantidad = cantidad + 36;

						// CERCA
						if (distancia<CERCA) {
							pixeles5EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles5EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles5EncontradosLejos++;
						}
					// color 3 fila 6
					} else if (valorHex.equalsIgnoreCase(COLOR6)) {
						cantidad = cantidad + 42;

						// CERCA
						if (distancia<CERCA) {
							pixeles6EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles6EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles6EncontradosLejos++;
						}
					// color 4 fila 7
					} else if (valorHex.equalsIgnoreCase(COLOR7)) {
						cantidad = cantidad + 48;

						// CERCA
						if (distancia<CERCA) {
							pixeles7EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles7EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles7EncontradosLejos++;
						}
					// color 5 fila 8
					} else if (valorHex.equalsIgnoreCase(COLOR8)) {
						cantidad = cantidad + 54;

						// CERCA
						if (distancia<CERCA) {
							pixeles8EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles8EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles8EncontradosLejos++;
						}
					// color 6 fila 9
					} else if (valorHex.equalsIgnoreCase(COLOR9)) {
						cantidad = cantidad + 60;

						// CERCA
						if (distancia<CERCA) {
							pixeles9EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles9EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles9EncontradosLejos++;
						}
					// color 7 fila 10
					} else if (valorHex.equalsIgnoreCase(COLOR10)) {
						cantidad = cantidad + 66;

						// CERCA
						if (distancia<CERCA) {
							pixeles10EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles10EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles10EncontradosLejos++;
						}
					// morado col18 fila 9
					} else if (valorHex.equalsIgnoreCase(COLOR11)) {
						cantidad = cantidad + 72;

						// CERCA
						if (distancia<CERCA) {
							pixeles11EncontradosCerca++;
						// MEDIO
						}else if (distancia<LEJOS) {
							pixeles11EncontradosMedio++;
						// LEJOS
						}else if (distancia<centrox) {
							pixeles11EncontradosLejos++;
						}
					}
				}
				
			}
		}
		
		
		//
		// Analizamos el PORCENTAJE DE PROBABILIDAD DE LLUVIA SALIENTE de los pixeles
		//
		// ** CUIDADO CON LOS OR O AND ***
		
		if ((pixeles9EncontradosCerca > GRANDE) || (pixeles10EncontradosCerca > GRANDE) || (pixeles11EncontradosCerca > GRANDE)) {
			
			// tormenta 100% positivo grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "100%";
			icono=R.drawable.grandemucha;
			
		}else if ((pixeles6EncontradosCerca > GRANDE) || (pixeles7EncontradosCerca > GRANDE) || (pixeles8EncontradosCerca > GRANDE)) {
			
			// tormenta 100% positivo grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "100%";
			icono=R.drawable.grandemucha;
			
		}else if ((pixeles3EncontradosCerca > GRANDE) || (pixeles4EncontradosCerca > GRANDE) || (pixeles5EncontradosCerca > GRANDE)) {
			
			// tormenta 98% positivo grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "98%";
			icono=R.drawable.grandemedio;
			
		}else if ((pixeles1EncontradosCerca > GRANDE) || (pixeles2EncontradosCerca > GRANDE)) {
			
			// tormenta 95% positivo grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "95%";
			icono=R.drawable.grandepoca;
		
			
		}else if ((pixeles9EncontradosCerca > MEDIANA) && (pixeles9EncontradosCerca <= GRANDE) 
				|| (pixeles10EncontradosCerca > MEDIANA) && (pixeles10EncontradosCerca <= GRANDE) 
				|| (pixeles11EncontradosCerca > MEDIANA) && (pixeles11EncontradosCerca <= GRANDE)) {
			
			// tormenta 94% mediana
			
			porcentaje = "94%";
			icono=R.drawable.medianamucha;
			
		}else if ((pixeles6EncontradosCerca > MEDIANA) && (pixeles6EncontradosCerca <= GRANDE)
				|| (pixeles7EncontradosCerca > MEDIANA) && (pixeles7EncontradosCerca <= GRANDE) 
				|| (pixeles8EncontradosCerca > MEDIANA) && (pixeles8EncontradosCerca <= GRANDE)) {
			
			// tormenta 94% mediana
			
			porcentaje = "94%";
			icono=R.drawable.medianamucha;
			
		}else if ((pixeles3EncontradosCerca > MEDIANA) && (pixeles3EncontradosCerca <= GRANDE) 
				|| (pixeles4EncontradosCerca > MEDIANA) && (pixeles4EncontradosCerca <= GRANDE) 
				|| (pixeles5EncontradosCerca > MEDIANA) && (pixeles5EncontradosCerca <= GRANDE)) {
			
			// tormenta 90% mediana
			
			porcentaje = "90%";
			icono=R.drawable.medianamedio;
			
		}else if ((pixeles1EncontradosCerca > MEDIANA) && (pixeles1EncontradosCerca <= GRANDE) 
				|| (pixeles2EncontradosCerca > MEDIANA) && (pixeles2EncontradosCerca <= GRANDE)) {

			// tormenta 85% mediana
			
			porcentaje = "85%";
			icono=R.drawable.medianapoca;
			
		}else if ((pixeles9EncontradosCerca > PEQUE) && (pixeles9EncontradosCerca <= MEDIANA) 
				|| (pixeles10EncontradosCerca > PEQUE) && (pixeles10EncontradosCerca <= MEDIANA) 
				|| (pixeles11EncontradosCerca > PEQUE) && (pixeles11EncontradosCerca <= MEDIANA)) {
			
			// tormenta 80% pequeño
			
			porcentaje = "80%";
			icono=R.drawable.pequemucha;
			
		}else if ((pixeles6EncontradosCerca > PEQUE) && (pixeles6EncontradosCerca <= MEDIANA) 
				|| (pixeles7EncontradosCerca > PEQUE) && (pixeles7EncontradosCerca <= MEDIANA)
				|| (pixeles8EncontradosCerca > PEQUE) && (pixeles8EncontradosCerca <= MEDIANA)) {
			
			// tormenta 80% pequeña
			
			porcentaje = "80%";
			icono=R.drawable.pequemucha;
			
		}else if ((pixeles3EncontradosCerca > PEQUE) && (pixeles3EncontradosCerca <= MEDIANA) 
				|| (pixeles4EncontradosCerca > PEQUE) && (pixeles4EncontradosCerca <= MEDIANA) 
				|| (pixeles5EncontradosCerca > PEQUE) && (pixeles5EncontradosCerca <= MEDIANA)) {
			
			// tormenta 75% pequeña
			
			porcentaje = "75%";
			icono=R.drawable.pequemedio;
			
		}else if ((pixeles1EncontradosCerca > PEQUE) && (pixeles1EncontradosCerca <= MEDIANA) 
				|| (pixeles2EncontradosCerca > PEQUE) && (pixeles2EncontradosCerca <= MEDIANA)) {
			
			// tormenta 70% pequeño
			
			porcentaje = "70%";
			icono=R.drawable.pequepoca;
		}else if ((pixeles9EncontradosMedio > GRANDE) || (pixeles10EncontradosMedio > GRANDE) || (pixeles11EncontradosMedio > GRANDE)
				 || (pixeles6EncontradosMedio > GRANDE) || (pixeles7EncontradosMedio > GRANDE) || (pixeles8EncontradosMedio > GRANDE)) {
			
			// tormenta 68% medio grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "68%";
			icono=R.drawable.nube;
			
		}else if ((pixeles3EncontradosMedio > GRANDE) || (pixeles4EncontradosMedio > GRANDE) || (pixeles5EncontradosMedio > GRANDE)) {
			
			// tormenta 65% medio grande
			
			porcentaje = "65%";
			icono=R.drawable.nube;
			
		}else if ((pixeles1EncontradosMedio > GRANDE) || (pixeles2EncontradosMedio > GRANDE)) {
			
			// tormenta 60% medio grande
			
			porcentaje = "60%";
			icono=R.drawable.nube;
			
		}else if ((pixeles9EncontradosMedio > MEDIANA) && (pixeles9EncontradosMedio <= GRANDE) 
				|| (pixeles10EncontradosMedio > MEDIANA) && (pixeles10EncontradosMedio <= GRANDE) 
				|| (pixeles11EncontradosMedio > MEDIANA) && (pixeles11EncontradosMedio <= GRANDE)) {
			
			// tormenta 58% mediana
			
			porcentaje = "58%";
			icono=R.drawable.solnubesgrandes;
			
		}else if ((pixeles6EncontradosMedio > MEDIANA) && (pixeles6EncontradosMedio <= GRANDE) 
				|| (pixeles7EncontradosMedio > MEDIANA) && (pixeles7EncontradosMedio <= GRANDE)
				|| (pixeles8EncontradosMedio > MEDIANA) && (pixeles8EncontradosMedio <= GRANDE)) {
			
			// tormenta 58% mediana
			
			porcentaje = "58%";
			icono=R.drawable.solnubesgrandes;
			
		}else if ((pixeles3EncontradosMedio > MEDIANA) && (pixeles3EncontradosMedio <= GRANDE) 
				|| (pixeles4EncontradosMedio > MEDIANA) && (pixeles4EncontradosMedio <= GRANDE)
				|| (pixeles5EncontradosMedio > MEDIANA) && (pixeles5EncontradosMedio <= GRANDE)) {
			
			// tormenta 55% mediana
			
			porcentaje = "55%";
			icono=R.drawable.solnubesgrandes;
			
		}else if ((pixeles1EncontradosMedio > MEDIANA) && (pixeles1EncontradosMedio <= GRANDE) 
				|| (pixeles2EncontradosMedio > MEDIANA) && (pixeles2EncontradosMedio <= GRANDE)) {
			
			// tormenta 53% mediana
			
			porcentaje = "53%";
			icono=R.drawable.solnubesgrandes;
			
		}else if ((pixeles9EncontradosMedio > PEQUE) && (pixeles9EncontradosMedio <= MEDIANA) 
				|| (pixeles10EncontradosMedio > PEQUE) && (pixeles10EncontradosMedio <= MEDIANA) 
				|| (pixeles11EncontradosMedio > PEQUE) && (pixeles11EncontradosMedio <= MEDIANA)) {
			
			// tormenta 50% pequeña
			
			porcentaje = "50%";
			icono=R.drawable.solnubespeques;
			
		}else if ((pixeles6EncontradosMedio > PEQUE) && (pixeles6EncontradosMedio <= MEDIANA) 
				|| (pixeles7EncontradosMedio > PEQUE) && (pixeles7EncontradosMedio <= MEDIANA) 
				|| (pixeles8EncontradosMedio > PEQUE) && (pixeles8EncontradosMedio <= MEDIANA)) {
			
			// tormenta 50% pequeña
			
			porcentaje = "50%";
			icono=R.drawable.solnubespeques;
			
		}else if ((pixeles3EncontradosMedio > PEQUE) && (pixeles3EncontradosMedio <= MEDIANA) 
				|| (pixeles4EncontradosMedio > PEQUE) && (pixeles4EncontradosMedio <= MEDIANA) 
				|| (pixeles5EncontradosMedio > PEQUE) && (pixeles5EncontradosMedio <= MEDIANA)) {
			
			// tormenta 48% pequeña
			
			porcentaje = "48%";
			icono=R.drawable.solnubespeques;
			
		}else if ((pixeles1EncontradosMedio > PEQUE) && (pixeles1EncontradosMedio <= MEDIANA) 
				|| (pixeles2EncontradosMedio > PEQUE) && (pixeles2EncontradosMedio <= MEDIANA)) {
			
			// sol normal 45%
			
			porcentaje = "45%";
			icono=R.drawable.solnubespeques;
			
		}else if ((pixeles9EncontradosLejos > GRANDE) || (pixeles10EncontradosLejos > GRANDE) || (pixeles11EncontradosLejos > GRANDE)){
			
			// tormenta 43% grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "43%";
			icono=R.drawable.solnubegrande;
			
		}else if ((pixeles6EncontradosLejos > GRANDE) || (pixeles7EncontradosLejos > GRANDE) || (pixeles8EncontradosLejos > GRANDE)) {
			
			// tormenta 43% grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "43%";
			icono=R.drawable.solnubegrande;
			
		}else if ((pixeles3EncontradosLejos > GRANDE) || (pixeles4EncontradosLejos > GRANDE) || (pixeles5EncontradosLejos > GRANDE)) {
			
			// tormenta 40% grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "40%";
			icono=R.drawable.solnubegrande;
			
		}else if ((pixeles1EncontradosLejos > GRANDE) || (pixeles2EncontradosLejos > GRANDE)) {
		
			// tormenta 38% grande
			
			// cualquiera de estas condiciones anteriores es para filtrar las dobles nebulousidades que
			// se leen de manera abundante, ya que sin filtrar se puede desconfigurar la interpretación del mapa
			
			porcentaje = "38%";
			icono=R.drawable.solnubegrande;
			
		}else if ((pixeles9EncontradosLejos > MEDIANA) && (pixeles9EncontradosLejos <= GRANDE) 
				|| (pixeles10EncontradosLejos > MEDIANA) && (pixeles10EncontradosLejos <= GRANDE) 
				|| (pixeles11EncontradosLejos > MEDIANA) && (pixeles11EncontradosLejos <= GRANDE)) {
			
			// tormenta 35% mediana
			
			porcentaje = "35%";
			icono=R.drawable.solnubemediana;
			
		}else if ((pixeles6EncontradosLejos > MEDIANA) && (pixeles6EncontradosLejos <= GRANDE) 
		 				|| (pixeles7EncontradosLejos > MEDIANA) && (pixeles7EncontradosLejos <= GRANDE) 
		 				|| (pixeles8EncontradosLejos > MEDIANA) && (pixeles8EncontradosLejos <= GRANDE)) {
			
			// tormenta 35% mediana
			
			porcentaje = "35%";
			icono=R.drawable.solnubemediana;
			
		}else if ((pixeles3EncontradosLejos > MEDIANA) && (pixeles3EncontradosLejos <= GRANDE) 
				|| (pixeles4EncontradosLejos > MEDIANA) && (pixeles4EncontradosLejos <= GRANDE) 
				|| (pixeles5EncontradosLejos > MEDIANA) && (pixeles5EncontradosLejos <= GRANDE)) {
			
			// tormenta 33% mediana
			
			porcentaje = "33%";
			icono=R.drawable.solnubemediana;
			
		}else if ((pixeles1EncontradosLejos > MEDIANA) && (pixeles1EncontradosLejos <= GRANDE) 
				|| (pixeles2EncontradosLejos > MEDIANA) && (pixeles2EncontradosLejos <= GRANDE)) {
			
			// tormenta 30% mediana
			
			porcentaje = "30%";
			icono=R.drawable.solnubemediana;
			
		}else if ((pixeles9EncontradosLejos > PEQUE) && (pixeles9EncontradosLejos <= MEDIANA) 
				|| (pixeles10EncontradosLejos > PEQUE) && (pixeles10EncontradosLejos <= MEDIANA) 
				|| (pixeles11EncontradosLejos > PEQUE) && (pixeles11EncontradosLejos <= MEDIANA)) {
			
			// sol normal 28%
			
			porcentaje = "28%";
			icono=R.drawable.solnubepeque;
			
		}else if ((pixeles6EncontradosLejos > PEQUE) && (pixeles6EncontradosLejos <= MEDIANA) 
				|| (pixeles7EncontradosLejos > PEQUE) && (pixeles7EncontradosLejos <= MEDIANA)
				|| (pixeles8EncontradosLejos > PEQUE) && (pixeles8EncontradosLejos <= MEDIANA)) {
		
			// sol normal 28%
			
			porcentaje = "28%";
			icono=R.drawable.solnubepeque;
			
		}else if ((pixeles3EncontradosLejos > PEQUE) && (pixeles3EncontradosLejos <= MEDIANA) 
				|| (pixeles4EncontradosLejos > PEQUE) && (pixeles4EncontradosLejos <= MEDIANA) 
				|| (pixeles5EncontradosLejos > PEQUE) && (pixeles5EncontradosLejos <= MEDIANA)) {
			
			// sol normal 25%
			
			porcentaje = "25%";
			icono=R.drawable.solnubepeque;
			
		}else if ((pixeles1EncontradosLejos > PEQUE) && (pixeles1EncontradosLejos <= MEDIANA) 
				|| (pixeles2EncontradosLejos > PEQUE) && (pixeles2EncontradosLejos <= MEDIANA)) {
			
			// sol normal 20%
			
			porcentaje = "20%";
			icono=R.drawable.solnubepeque;
			
		}else {

			// sol normal
			
			porcentaje = "10%";
			icono=R.drawable.sol;
			
		}
	}
	
}
