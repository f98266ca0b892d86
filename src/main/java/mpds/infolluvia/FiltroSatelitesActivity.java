/*
 * Offers two satellite-animation buttons, infrared and visible, under a rotating ad banner. Each
 * click reads avisarConsumo from the perfil preferences. When it is "S", the data-usage warning
 * from alerta must be accepted, and ticking cbDatos there stores "N" so later clicks skip it. The
 * request then goes to ConsultarServicios for result with code 1, procedencia "animacionSatelites"
 * and param "infra" or "visible", after Infolluvia.animacion is set to true. onActivityResult
 * opens AnimacionActivity on RESULT_OK and otherwise shows a connection error or a generic error
 * dialog.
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

import java.util.Date;

public class FiltroSatelitesActivity extends Activity {
	
	private long idPubli;
	Dialog customDialog = null;
	private String idioma;
	/**
	 * Dialog helper whose customDialog is read right after mostrarConCheckEmergente builds it, to
	 * reach the aceptar button and cbDatos.
	 */
	AlertaBuider alerta = new AlertaBuider();	

	@Override
   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView; Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Quitar el title bar
        // The filtro_satelite layout must contain imPubli, tvPubli, infrarroja and visible.
        setContentView(R.layout.filtro_satelite);
        
        //Ads
	       ImageView publi = (ImageView) findViewById(R.id.imPubli);
	       TextView tvPubli = (TextView) findViewById(R.id.tvPubli);
	       
		    Animation aparecer1 = AnimationUtils.loadAnimation(this,R.anim.aparecer1);
		    Animation aparecer2 = AnimationUtils.loadAnimation(this,R.anim.aparecer2);
	     
		       Date ahora = new Date();
			    idPubli = 0;
			    
			    // Mirar en que idioma está el movil
			    if (!this.getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español"))
			    	idioma = "EN";
			    else
			    	idioma = "ES";
			    
			    // The ad index is the current time modulo 9 for Spanish or modulo 6 otherwise. For
			    // example, 1000003 ms gives 4 or 1. The same index drives the text, the image and
			    // the URL.
			    if (idioma.equalsIgnoreCase("ES"))
			    	idPubli  = ahora.getTime() % 9L;
			    else
				    idPubli  = ahora.getTime() % 6L;
			    
			    String textoPubli=Comun.obtenerTextoPubli(idioma, (int)idPubli );
			    tvPubli.setText(textoPubli);
			    tvPubli.setAnimation(aparecer1);	    
			    
			    // Tenemos que averiguar el nombre del recurso Drawable
			    String mDrawableName = Comun.obtenerImagenPubli(idioma, (int)idPubli );
			    // Resolves the drawable name from Comun to a resource id at runtime.
			    int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
			    publi.setImageResource(resID);
			    publi.setAnimation(aparecer2);
			    
			    //On pulsar en la imagen, abrimos navegador con la url correspondiente
			    publi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// idPubli is read when clicked, so it matches the ad chosen in onCreate.
						String uri=Comun.obtenerUrlPubli(idioma, (int)idPubli);
						
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						startActivity(myIntent);
						} 
				});
	       
	       // The infrared and visible handlers are identical apart from the param value.
	       Button infrarroja=(Button)findViewById(R.id.infrarroja);
	       infrarroja.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					// An unset preference counts as "S", so the warning shows on first use.
					String mostrarAviso=settings.getString("avisarConsumo", "S");				
									
					if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			// Shows the dialog before its aceptar button is looked up; nothing is
		    			// launched from this branch unless aceptar is pressed.
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSatelitesActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									// The flag is set before ConsultarServicios starts, so it is
									// already true when that activity runs.
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				 Intent consultarServicios=new Intent(FiltroSatelitesActivity.this, ConsultarServicios.class);
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				// A ticked cbDatos stores avisarConsumo = "N", written synchronously
					   				// by commit.
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				Bundle bundle = new Bundle();
					   				// procedencia identifies this screen to ConsultarServicios;
					   				// param selects the image set.
					   				bundle.putString("procedencia", "animacionSatelites");
					   				bundle.putString("param", "infra");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				// Dismissed only after the launch has been requested.
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			// Warning turned off: same launch without the dialog or the preference
		    			// write.
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSatelitesActivity.this, ConsultarServicios.class);
		   				 Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionSatelites");
		   				bundle.putString("param", "infra");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
					
				}
	    	   
	       });
	       
	       // Same flow as infrarroja, sending param "visible".
	       Button visible=(Button)findViewById(R.id.visible);
	       visible.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
					String mostrarAviso=settings.getString("avisarConsumo", "S");	
		    		if (mostrarAviso.equalsIgnoreCase("S"))
		    		{
		    			alerta.mostrarConCheckEmergente("Aviso", "La animación conlleva la descarga de una serie de imágenes,\ncon el consecuente mayor consumo de datos por lo que es recomendable ejecutarlo con conexión Wifi.\nEl tiempo de descarga variará en función de la velocidad de tu conexión.\n¿Quieres continuar?", FiltroSatelitesActivity.this);
						    Button aceptar=(Button)alerta.customDialog.findViewById(R.id.aceptar);
						    // Si pulsamos OK, llamamos al activity para consultar los datos al servicio
						    aceptar.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Infolluvia.animacion=true;
									// Pasamos como parámetro en el intent el filtro elegido
					   				Intent consultarServicios=new Intent(FiltroSatelitesActivity.this, ConsultarServicios.class);
					   				
					   				CheckBox checkDatos = (CheckBox)alerta.customDialog.findViewById(R.id.cbDatos);
					   				
					   				if(checkDatos.isChecked() == true)
					   				{
					   					SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("avisarConsumo", "N");
										editor.commit();
					   				}
					   				
					   				Bundle bundle = new Bundle();
					   				bundle.putString("procedencia", "animacionSatelites");
					   				// The only value that differs from the infrared handler.
					   				bundle.putString("param", "visible");
					   				consultarServicios.putExtras(bundle);
					   				startActivityForResult(consultarServicios, 1);
					   				alerta.customDialog.dismiss();
								} 
						    	});
		    		} else
		    		{
		    			Infolluvia.animacion=true;
						// Pasamos como parámetro en el intent el filtro elegido
		   				 Intent consultarServicios=new Intent(FiltroSatelitesActivity.this, ConsultarServicios.class);
		   				 Bundle bundle = new Bundle();
		   				bundle.putString("procedencia", "animacionSatelites");
		   				bundle.putString("param", "visible");
		   				consultarServicios.putExtras(bundle);
		   				startActivityForResult(consultarServicios, 1);
		    		}
					
				}
	    	   
	       });
	 
       
       
       
     
	} 


	
	
	 @Override
		public void onConfigurationChanged(Configuration nuevaconfig) {
		    // Only calls the superclass; the views set up in onCreate stay in place.
		    super.onConfigurationChanged(nuevaconfig);

		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Only request code 1 is acted on; other codes are ignored.
			switch(requestCode) { 
	        case (1) : { 
	            // RESULT_OK opens the animation. Code 1 (RESULT_FIRST_USER) means a connection or
	            // data problem, and any other code, such as RESULT_CANCELED, gives the generic
	            // message.
	            if (resultCode == Activity.RESULT_OK) { 
	            	Intent animacionActivity = new Intent(FiltroSatelitesActivity.this, AnimacionActivity.class);		        	 
		        	startActivity(animacionActivity);
	            } else if (resultCode == 1 ){
	            	alerta.mostrarEmergenteSinAcciones("Aviso","Ha habido un error de conexión o no tienes los datos activados.",FiltroSatelitesActivity.this);
	            } else {
	            	alerta.mostrarEmergenteSinAcciones("Aviso","No ha sido posible obtener los datos en este momento.",FiltroSatelitesActivity.this);
	            }
	            break;
	       }
	       } 
	     } 
		 

}
