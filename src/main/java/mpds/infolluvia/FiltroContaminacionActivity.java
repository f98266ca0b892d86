/*
 * Shows a pollution filter screen with a promotional image and caption, and four pollutant buttons
 * (NO2, CO, O3 and O3_tc). Each button starts ConsultarServicios for a result with request code 1,
 * passing the pollutant as the "param" extra. Before starting it, each button reads
 * "avisarConsumo" from the private "perfil" preferences. When that value is "S" (the default), a
 * data-usage warning dialog from the shared alerta helper comes first, and its accept button
 * starts the request. The result arrives in onActivityResult: success opens AnimacionActivity, and
 * failure codes show an alert. Every launch path also sets the static Infolluvia.animacion flag to
 * true.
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class FiltroContaminacionActivity extends Activity {
	private long idPubli;
	private String idioma;

	/**
	 * Shared dialog helper used by all four buttons and by onActivityResult; the handlers reach
	 * the current warning dialog through its customDialog field.
	 */
	AlertaBuider alerta = new AlertaBuider();
 	Dialog customDialog = null;
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filtro_contaminacion);
    	
        ImageView publi = (ImageView) findViewById(R.id.imPubli);
        TextView tvPubli = (TextView) findViewById(R.id.tvPubli);
   
        Animation aparecer1 = AnimationUtils.loadAnimation(this, R.anim.aparecer1);
        Animation aparecer2 = AnimationUtils.loadAnimation(this, R.anim.aparecer2);
        
        Date ahora = new Date();
        idPubli = 0;
        
      	// Picks the promo language from the display name of the configured locale. A name equal to
      	// "español" in any letter case gives ES; any other name, such as "English", gives EN.
      	if(this.getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español"))
    		idioma = "ES";
    	else
    		idioma = "EN";
      	
    	// Uses the current epoch milliseconds as a cheap pseudo-random pick. For example, at 1000
    	// ms, ES gets 1000 % 9 = 1 and EN gets 1000 % 6 = 4, so ES indexes range over 0–8 and EN
    	// indexes over 0–5. The value is never negative after the epoch and always fits the int
    	// casts below.
    	if (idioma.equalsIgnoreCase("ES"))
    		idPubli = ahora.getTime()%9;	// Numero de imagenes de publi
    	else
    		idPubli = ahora.getTime()%6;	// Numero de imagenes de publi
        
    	// The same idioma and idPubli pair selects the caption here, the drawable below and the
    	// click URL, so all three belong to the same promo.
    	String textoPubli = Comun.obtenerTextoPubli(idioma, (int)idPubli);
        tvPubli.setText(textoPubli);
        tvPubli.setAnimation(aparecer1);
        
        
        String mDrawableName = Comun.obtenerImagenPubli(idioma, (int)idPubli);
    	// Resolves the drawable name to a resource id at runtime, looking it up under this app's
    	// package.
    	int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
    	publi.setImageResource(resID);
    	
    	publi.setAnimation(aparecer2);
        
    	publi.setOnClickListener(new View.OnClickListener() {
	      	public void onClick(View v) {
	      		
	      		// Reads the idPubli field when the click happens; nothing reassigns it after
	      		// onCreate, so the URL matches the image on screen.
	      		String uri = Comun.obtenerUrlPubli(idioma, (int)idPubli);
	      		
	      		// Opens the promo URL with ACTION_VIEW, which leaves the choice of handler
	      		// (usually a browser) to the system.
	      		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	      		startActivity(myIntent);
	    		
	      	}
      	});	
    	
        Button no2 = (Button)findViewById(R.id.no2);
        no2.setOnClickListener(new View.OnClickListener()
        {
	    	public void onClick(View v)
	    	{
	    		// Reads the preference on every click rather than once in onCreate. Ticking the
	    		// checkbox on any button therefore stops the warning for all four buttons from the
	    		// next click on.
	    		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
            	final String avisar = settings.getString("avisarConsumo", "S");
	    		if(avisar.equalsIgnoreCase("S"))
	      		{
	      			alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?",FiltroContaminacionActivity.this);
	      		 	// Looks up the accept button inside the dialog held by alerta, so this lookup
	      		 	// must follow the call that shows the dialog.
	      		 	Button aceptar = (Button)alerta.customDialog.findViewById(R.id.aceptar);
	      		 	aceptar.setOnClickListener(new View.OnClickListener()
	    		    {
	    		    	public void onClick(View v)
	    		        {
	    		    		// Sets the shared static flag before starting the request, in the same
	    		    		// order as the no-warning branch.
	    		    		Infolluvia.animacion = true; 
	    		    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	    		    		// The "don't warn again" checkbox is read only when the user accepts.
	    		    		// Closing the dialog any other way keeps "avisarConsumo" as "S".
	    		    		CheckBox chkDatos =(CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
	    		      		if (chkDatos.isChecked())
	    		      		{
	    		    			SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
	    		            	SharedPreferences.Editor editor = settings.edit();
	    		            	// Storing "N" makes later clicks skip straight to the else branch;
	    		            	// commit writes to storage synchronously before the launch.
	    		            	editor.putString("avisarConsumo", "N");
	    		            	editor.commit();
	    		      		}
	    		    			
	    		    		Bundle extras = new Bundle();
	    		            // "procedencia" tells ConsultarServicios where the request came from,
	    		            // and "param" names the pollutant to fetch.
	    		            extras.putString("procedencia", "animacionContaminacion");
	    		            extras.putString("param", "NO2");
	    		            consultarServicios.putExtras(extras);
	    		        	// Request code 1 is the only code that onActivityResult acts on.
	    		        	startActivityForResult(consultarServicios, 1);

	    		        	// Dismisses the warning only after the request has started; the Bundle
	    		        	// and Intent are already built by then.
	    		        	alerta.customDialog.dismiss();	    		        	
	    		        }
		    		});
	      		 	
	      		}
	      		else
	      		{
		    		// This path runs when warnings are off: it is the accept path without the
		    		// checkbox check and without a dialog to dismiss.
		    		Infolluvia.animacion = true;
		    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	
		    		
		            Bundle extras = new Bundle();
		            extras.putString("procedencia", "animacionContaminacion");
		            extras.putString("param", "NO2");
		            consultarServicios.putExtras(extras);
		        	startActivityForResult(consultarServicios, 1);				        	
		        

	      		}	        	
	      		
	    	}
        });

        Button co = (Button)findViewById(R.id.co);
        co.setOnClickListener(new View.OnClickListener()
        {
	    	public void onClick(View v)
	    	{
	      		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
            	final String avisar = settings.getString("avisarConsumo", "S");
	    		if(avisar.equalsIgnoreCase("S"))
	      		{
	      			// Same warning flow as the NO2 button, except that "param" is "CO".
	      			alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?",FiltroContaminacionActivity.this);
	      		 	Button aceptar = (Button)alerta.customDialog.findViewById(R.id.aceptar);
	      		 	aceptar.setOnClickListener(new View.OnClickListener()
	    		    {
	    		    	public void onClick(View v)
	    		        {
	    		    		Infolluvia.animacion = true; 
	    		    		
	    		    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	    		    		CheckBox chkDatos =(CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
	    		      		if (chkDatos.isChecked())
	    		      		{
	    		    			// Same opt-out as above; it also silences the warning for the NO2,
	    		    			// O3 and O3_tc buttons.
	    		    			SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
	    		            	SharedPreferences.Editor editor = settings.edit();
	    		            	editor.putString("avisarConsumo", "N");
	    		            	editor.commit();
	    		      		}
		
	    		            Bundle extras = new Bundle();
	    		            extras.putString("procedencia", "animacionContaminacion");
	    		            extras.putString("param", "CO");
	    		            consultarServicios.putExtras(extras);
	    		        	startActivityForResult(consultarServicios, 1);
	
	    		        	alerta.customDialog.dismiss();
	    		        }
		    		});
		          		 	
		          	}
			        else
			        {
			    		// Warnings are off, so CO data is requested at once.
			    		Infolluvia.animacion = true; 
			    		
			    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	
			            Bundle extras = new Bundle();
			            extras.putString("procedencia", "animacionContaminacion");
			            extras.putString("param", "CO");
			            consultarServicios.putExtras(extras);
			        	startActivityForResult(consultarServicios, 1);
			        	
			        }
        }
      	});
        
        Button o3 = (Button)findViewById(R.id.o3);
        o3.setOnClickListener(new View.OnClickListener()
        {
	    	public void onClick(View v)
	    	{
	    		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
            	final String avisar = settings.getString("avisarConsumo", "S");
	      		if(avisar.equalsIgnoreCase("S"))
	      		{
	      			// Same warning flow, requesting "O3".
	      			alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?",FiltroContaminacionActivity.this);
	      		 	Button aceptar = (Button)alerta.customDialog.findViewById(R.id.aceptar);
	      		 	aceptar.setOnClickListener(new View.OnClickListener()
	    		    {
	    		    	public void onClick(View v)
	    		        {
	    		    		Infolluvia.animacion = true; 
	    		    		
	    		    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	    		    		CheckBox chkDatos =(CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
	    		      		if (chkDatos.isChecked())
	    		      		{
	    		    			SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
	    		            	SharedPreferences.Editor editor = settings.edit();
	    		            	editor.putString("avisarConsumo", "N");
	    		            	editor.commit();
	    		      		}
		
	    		            Bundle extras = new Bundle();
	    		            extras.putString("procedencia", "animacionContaminacion");
	    		            // "O3" is the surface ozone request, as opposed to "O3_tc" from the
	    		            // column button.
	    		            extras.putString("param", "O3");
	    		            consultarServicios.putExtras(extras);
	    		        	startActivityForResult(consultarServicios, 1);
	
	    		        	alerta.customDialog.dismiss();
	    		        }
		    		});
		          		 	
		          	}
			        else
			        {
			    		// Warnings are off, so O3 data is requested at once.
			    		Infolluvia.animacion = true; 
			    		
			    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	
			            Bundle extras = new Bundle();
			            extras.putString("procedencia", "animacionContaminacion");
			            extras.putString("param", "O3");
			            consultarServicios.putExtras(extras);
			        	startActivityForResult(consultarServicios, 1);	
			        	
			        }   	
	    	}
        });
      
        Button o3columna = (Button)findViewById(R.id.o3columna);
        o3columna.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
            {
        		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
            	final String avisar = settings.getString("avisarConsumo", "S");
	      		if(avisar.equalsIgnoreCase("S"))
	      		{
	      			// Same warning flow for the ozone column button, which sends "O3_tc" as its
	      			// parameter.
	      			alerta.mostrarConCheckEmergente("Aviso","La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?",FiltroContaminacionActivity.this);
	      		 	Button aceptar = (Button)alerta.customDialog.findViewById(R.id.aceptar);
	      		 	aceptar.setOnClickListener(new View.OnClickListener()
	    		    {
	    		    	public void onClick(View v)
	    		        {
	    		    		Infolluvia.animacion = true; 
	    		    		
	    		    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	    		    		CheckBox chkDatos =(CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
	    		      		if (chkDatos.isChecked())
	    		      		{
	    		    			SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
	    		            	SharedPreferences.Editor editor = settings.edit();
	    		            	editor.putString("avisarConsumo", "N");
	    		            	editor.commit();
	    		      		}
		
	    		            Bundle extras = new Bundle();
	    		            extras.putString("procedencia", "animacionContaminacion");
	    		            // "O3_tc" is the only value here that differs from the other three
	    		            // buttons' handlers.
	    		            extras.putString("param", "O3_tc");
	    		            consultarServicios.putExtras(extras);
	    		        	startActivityForResult(consultarServicios, 1);
	
	    		        	alerta.customDialog.dismiss();
	    		        }
		    		});
		          		 	
		          	}
			        else
			        {
			    		// Warnings are off, so the O3_tc request starts at once.
			    		Infolluvia.animacion = true; 
			    		
			    		Intent consultarServicios = new Intent(FiltroContaminacionActivity.this,ConsultarServicios.class);
	
			            Bundle extras = new Bundle();
			            extras.putString("procedencia", "animacionContaminacion");
			            extras.putString("param", "O3_tc");
			            consultarServicios.putExtras(extras);
			        	startActivityForResult(consultarServicios, 1);	
			        	
			        }   	
			        		               	
            }
        });
    }
    
    /**
     * Adds nothing to the base behaviour. Android calls it only for configuration changes that the
     * manifest says the activity handles itself; other changes recreate the activity.
     */
    public void onConfigurationChanged(Configuration nuevaconfig)
    {
    	super.onConfigurationChanged(nuevaconfig);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);   
        // Every request from this screen uses code 1, so a single branch handles all four
        // pollutants.
        switch (requestCode) 
        {
        case 1: 
			// RESULT_OK (-1) means ConsultarServicios got the data; the animation screen is then
			// opened without extras.
			if(resultCode == RESULT_OK) 
	    	{
		    	Intent animacionActivity = new Intent(this,AnimacionActivity.class);
		    	startActivity(animacionActivity);
		    }
		    else if (resultCode == 1)
		    {
		    	alerta.mostrarEmergenteSinAcciones("Aviso", "Ha habido un error de conexión o no tienes los datos activados.",this);
		    }
		    else
		    {
		    	alerta.mostrarEmergenteSinAcciones("Aviso", "No ha sido posible obtener los datos en este momento.",this);
		    	
		    }
        	break;
        // Results for other request codes are ignored.
        default:
        	break;
        }
    }
   
}
