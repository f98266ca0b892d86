/*
 * Shows a list of weather stations with one chosen measurement each, taken from the static
 * listaDatosAux that other code fills before this screen starts. onCreate reads the dato, dia and
 * provincia extras, writes a heading, and attaches an adapter built over listaDatosAux itself. For
 * each row, dato then decides which reading of the station is formatted and with which unit.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DatosObservacionActivity extends Activity {
	
	private Button btnChat,btnReset;
	private AdaptadorListadoRanking miAdaptador;
	/**
	 * The adapter is constructed over this very instance, so the rows reflect its contents when
	 * they are drawn.
	 */
	public static ArrayList<DatosObservacion> listaDatosAux = new ArrayList<DatosObservacion>();
	private String dato;
	private String dia;
	private String provincia;

	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datos_observacion);
		// getExtras returns null when the intent carries no extras, and provincia is used with
		// equalsIgnoreCase below, so callers must supply a non-null provincia extra.
		Bundle bundle = this.getIntent().getExtras();
		dato = bundle.getString("dato");
		dia = bundle.getString("dia");
		provincia = bundle.getString("provincia");

		TextView tituloBusquedaTv = (TextView)findViewById(R.id.tituloBusqueda);
		// An empty list shows a notice instead of the heading, and the list view below then has no
		// rows.
		if(listaDatosAux.size()==0){
			tituloBusquedaTv.setText("Ninguna estación meteorológica cumple con los parámetros de búsqueda introducidos");
		} else {
			// An empty provincia is shown as the whole country.
			if(provincia.equalsIgnoreCase("")){
				tituloBusquedaTv.setText("Datos de "+dato+"\n"+"Datos de "+dia+" en toda España");
			} else {
				tituloBusquedaTv.setText("Datos de "+dato+"\n"+"Datos de "+dia+" en "+provincia);
			}
		}

		ListView lstRanking = (ListView)findViewById(R.id.lstDatosObservacion);
		miAdaptador = new AdaptadorListadoRanking(this);
		lstRanking.setAdapter(miAdaptador);
		
	}
	
	/**
	 * Caches a row's two TextViews in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
	    TextView estacionTv;
	    TextView datoTv;
	}


	class AdaptadorListadoRanking extends ArrayAdapter{

	    Activity context;

	    AdaptadorListadoRanking(Activity context) {
	        super(context, R.layout.elemento_datos_observacion, listaDatosAux);
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	    	ViewHolder holder;
	    	View item = convertView;
	    	// Screen width in pixels, read again on every call and used to size the station
	    	// column.
	    	WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
	        int ancho  = display.getWidth();
	          if (item == null) {
	              LayoutInflater inflater = context.getLayoutInflater();
	              item = inflater.inflate(R.layout.elemento_datos_observacion, null);
	              holder = new ViewHolder();
	              holder.estacionTv = (TextView) item.findViewById(R.id.tvEstacion);
	              holder.datoTv = (TextView) item.findViewById(R.id.tvDato);
	              item.setTag(holder);
	          }
	          else {
	              holder = (ViewHolder) item.getTag();
	          }
	    	// A position beyond the list returns the view without filling it.
	    	if(position<listaDatosAux.size()){
	
	    		holder.estacionTv.setText(listaDatosAux.get(position).getEstacion());
		    	String datoEstacion = "";
	    		// Labels are compared ignoring case, and a dato matching none of them leaves the
	    		// value empty; for Temperatura Máxima a value "12.5 (extra)" becomes "12.5º "
	    		// followed by "(extra)" on the next line.
	    		if(dato.equalsIgnoreCase("Precipitación")){
	    			datoEstacion = listaDatosAux.get(position).getPrecipitacion()+" mm";
	    		} else if(dato.equalsIgnoreCase("Temperatura Máxima")) {
	    			datoEstacion = listaDatosAux.get(position).getTmax().replace(" (", "º \n (");
	    		} else if(dato.equalsIgnoreCase("Temperatura Mínima")) {
	    			datoEstacion = listaDatosAux.get(position).getTmin().replace(" (", "º \n (");
	    		} else if(dato.equalsIgnoreCase("Temperatura Media")) {
	    			datoEstacion = listaDatosAux.get(position).getTmed()+"º";
	    		} else if(dato.equalsIgnoreCase("Racha máxima de viento")) {
	    			datoEstacion = listaDatosAux.get(position).getRacha().replace(" (", " km/h \n (");
	    		} else if(dato.equalsIgnoreCase("Velocidad del viento")) {
	    			datoEstacion = listaDatosAux.get(position).getVelmax().replace(" (", " km/h \n (");
	    		}
	    		// With a datoshasta suffix the station column gets half the width, otherwise two
	    		// thirds: on a 720-pixel screen that is 360 or 480 pixels.
	    		if(listaDatosAux.get(position).getDatoshasta()!=null  && !listaDatosAux.get(position).getDatoshasta().equals("")){
	    			holder.datoTv.setText(datoEstacion+" "+listaDatosAux.get(position).getDatoshasta());
	    			holder.estacionTv.setWidth(ancho/2);
	    		} else {
	    			holder.datoTv.setText(datoEstacion);
	    			holder.estacionTv.setWidth(ancho*2/3);
	    		}
	    		
	    	}
		      return item;
	    }
   }
}
