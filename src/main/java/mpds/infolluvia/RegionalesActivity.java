/*
 * Lets the user pick one of fifteen regions from a grid. Depending on the "origen" extra, it
 * either returns that name to the caller or downloads that region's radar image and analyses it.
 * In the analysis path, a background thread fetches the image through Comun and counts sampled
 * pixels of eleven fixed colours in three distance bands around the image centre. It then fills
 * listaResultados with one Spanish sentence for each intensity group and band that passes the size
 * limits. It posts a runnable to the handler, which switches to the zoom layout, binds the result
 * list through AdaptadorResultados and shows the marked image in a TouchImageView. The static
 * imagen field carries the bitmap from the download, through the analysis that replaces it with a
 * marked copy, to the display step.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionalesActivity extends Activity {

	/**
	 * Short name of the chosen region, copied from datos in the click listener. threadRadar reads
	 * it to build the radar URL, so it must be set before that thread starts.
	 */
	private String provincia;
	/**
	 * Radar bitmap shared by the background thread and the UI runnable. It is null until the
	 * download, becomes the nodisp drawable when the download returns null, and becomes the marked
	 * copy after procesarDatosImagen. Being static, it outlives this activity instance.
	 */
	public static Bitmap imagen = null;
	/**
	 * Heading above the grid; its text depends on whether origen equals "configuracion", ignoring
	 * case.
	 */
	private TextView area;
	public static Drawable fondoVelocidad;
	
	//Barra de progreso.	
	private ProgressBar mProgress; 
	
	/**
	 * Zoomable view from the zoom layout; it can only be found after actualizarResultados has
	 * called setContentView.
	 */
	private TouchImageView _touchImageView = null;

	/**
	 * Backing list of the result adapter. procesarDatosImagen appends to it on the background
	 * thread before the adapter exists, and after a completed analysis it holds at least one
	 * entry.
	 */
	private ArrayList<String> listaResultados = new ArrayList<String>();
	
	/**
	 * Opaque ARGB values in the same eight-digit form that Integer.toHexString gives for a pixel,
	 * so a match needs every hex digit equal, with no tolerance. procesarDatosImagen groups
	 * colours 1-2, 3-5, 6-8 and 9-11 as weak, moderate, strong and torrential rain.
	 */
	private final String COLOR1="FF0000FC";
	private final String COLOR2="FF0094FC";
	private final String COLOR3="FF00FCFC";
	private final String COLOR4="FF428323";
	private final String COLOR5="FF00C000";
	private final String COLOR6="FF00FF00";
	private final String COLOR7="FFFEFF00";
	private final String COLOR8="FFFEBB00";
	private final String COLOR9="FFFE7F00";
	private final String COLOR10="FFFE0000";
	private final String COLOR11="FFC8005A";
	/**
	 * Radii in pixels from the image centre. Under CERCA is the near band, under LEJOS the middle
	 * band, and under half the image width the far band; samples beyond that are ignored.
	 */
	private final int CERCA=50;
	private final int LEJOS=100;
	/**
	 * Count limits for cloud size: above GRANDE is large, above MEDIANA up to GRANDE is medium,
	 * and above PEQUE up to MEDIANA is small. Two or fewer samples of a colour report nothing.
	 * These are counts of sampled points, one every three pixels each way, not of all pixels.
	 */
	private final int PEQUE=2;
	private final int MEDIANA=50;
	private final int GRANDE=300;

	//Para saber si está lloviendo cerca y cual es la nube.
	boolean alarmaDebilPequeCerca=false;
	/**
	 * procesarDatosImagen sets these flags, one per intensity, size and band, for the near, middle
	 * and far groups below. The torrential checks set the same Fuerte flags as the strong checks,
	 * so the flags alone do not separate those two.
	 */
	boolean alarmaDebilMedianaCerca=false;
	boolean alarmaDebilGrandeCerca=false;
	boolean alarmaModeradaPequeCerca=false;
	boolean alarmaModeradaMedianaCerca=false;
	boolean alarmaModeradaGrandeCerca=false;
	boolean alarmaFuertePequeCerca=false;
	boolean alarmaFuerteMedianaCerca=false;
	boolean alarmaFuerteGrandeCerca=false;	
	
	//Para saber si está lloviendo a más de 50 kms y cual es la nube.
	boolean alarmaDebilPequeMedio=false;
	boolean alarmaDebilMedianaMedio=false;
	boolean alarmaDebilGrandeMedio=false;
	boolean alarmaModeradaPequeMedio=false;
	boolean alarmaModeradaMedianaMedio=false;
	boolean alarmaModeradaGrandeMedio=false;
	boolean alarmaFuertePequeMedio=false;
	boolean alarmaFuerteMedianaMedio=false;
	boolean alarmaFuerteGrandeMedio=false;	
	
	//Para saber si está lloviendo a más de 100 kms y cual es la nube.
	boolean alarmaDebilPequeLejos=false;
	boolean alarmaDebilMedianaLejos=false;
	boolean alarmaDebilGrandeLejos=false;
	boolean alarmaModeradaPequeLejos=false;
	boolean alarmaModeradaMedianaLejos=false;
	boolean alarmaModeradaGrandeLejos=false;
	boolean alarmaFuertePequeLejos=false;
	boolean alarmaFuerteMedianaLejos=false;
	boolean alarmaFuerteGrandeLejos=false;
	/**
	 * Caller tag read from the launching intent. "principal" starts the radar analysis on click;
	 * any other value returns the chosen name as the activity result.
	 */
	String origen="";
	
    //Contenedor de vistas para la lista de resultados.
    static class ViewHolder {
    	/**
    	 * Cached child views of one row, stored as the row's tag so that recycled rows skip
    	 * findViewById.
    	 */
    	TextView tvResultado;
    	ImageView imResultado;
    }
    	
    //Clase con el adaptador para la lista de resultados.
    class AdaptadorResultados extends ArrayAdapter<String>{    	
    	/**
    	 * Activity whose layout inflater builds new rows.
    	 */
    	Activity context;
    	AdaptadorResultados(Activity context) {
    	// Passes listaResultados itself, so the adapter shows whatever that list holds when the
    	// list view asks for rows.
    	super(context,R.layout.listaresultados,listaResultados);
    	this.context=context;
    	}
    //Esta se ejecuta por cada fila.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    //1.-Se infla la fila con el XML.
    View item=convertView;
    // A non-null convertView is a recycled row that already carries its ViewHolder tag; only a new
    // row is inflated and tagged.
    ViewHolder holder;
    	if(item==null){
    	LayoutInflater inflater=context.getLayoutInflater();
    	item=inflater.inflate(R.layout.listaresultados, null);
    	holder=new ViewHolder();
    	holder.tvResultado=(TextView)item.findViewById(R.id.tvResultado);
    	holder.imResultado=(ImageView)item.findViewById(R.id.imResultado);
    	item.setTag(holder);
    	}
    	else{
    	holder=(ViewHolder)item.getTag();
    	}
    //2.-Se establecen los valores.
    	
    	holder.tvResultado.setText((listaResultados.get(position)));
	    // The icon is chosen from the row's own text, so the words in each result sentence decide
	    // which drawable appears.
	    holder.imResultado.setImageDrawable(getResources().getDrawable(gestionarIconoAlarma(listaResultados.get(position))));   	    
	    return(item);
    	}
    }
 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView and throws if
		// they come after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.provincias);
		
		// datos and datosLargo are parallel arrays. The grid shows the long labels, and the
		// clicked position indexes the short name used for the URL and the returned result.
		final String[] datos = {"A Coruña","Almería","Asturias","Barcelona","Cáceres","Mallorca","Las Palmas","Madrid","Málaga","Murcia","Palencia","Sevilla","Valencia","Vizcaya","Zaragoza"};
		final String[] datosLargo = {"A Coruña (Zona Noroeste)","Almería (Zona Sureste)","Asturias (Zona Cantábrico)","Barcelona (Zona Noreste)","Cáceres (Zona Oeste)","Mallorca (Baleares)","Las Palmas (Canarias)","Madrid (Zona Centro)","Málaga (Zona Sur)","Murcia (Zona Levante Sur)","Palencia (Zona Castilla y León)","Sevilla (Zona Suroeste)","Valencia (Zona Levante)","Vizcaya (Zona Norte)","Zaragoza (Zona Aragón)"};
		
		ArrayAdapter<String> adaptador =
			new ArrayAdapter<String>(this, R.layout.celdaprovincias, datosLargo);
			
			// The grid shows datosLargo through the celdaprovincias cell layout; the width below
			// is the full display width in pixels.
			GridView grdOpciones = (GridView)findViewById(R.id.GridOpciones);
			grdOpciones.setAdapter(adaptador);
			// Get display width.
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			grdOpciones.setColumnWidth(display.getWidth());
			
			//Carga el origen de llamada.
			Bundle info = this.getIntent().getExtras();
			// The launching intent must carry extras holding an "origen" string. With no extras,
			// info is null and this call throws NullPointerException; with no key, origen is null
			// and the comparison below throws.
			origen=info.getString("origen");
	
			area=(TextView)findViewById(R.id.textoSeleccionar);	
			if(origen.equalsIgnoreCase("configuracion"))
				area.setText(getResources().getString(R.string.provincias));
			else
				area.setText(getResources().getString(R.string.areas));
			
			grdOpciones.setOnItemClickListener(new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
						// The grid position indexes datos; for example, position 7 gives "Madrid".
						provincia=datos[position];

						// Only the exact string "principal" takes the download path; every other
						// origen value returns the name to the caller.
						if(origen.equals("principal")){
							// The waiting layout replaces the grid, and the screen stays on while
							// the download and analysis run.
							setContentView(R.layout.esperar);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							
							// mProgress must come from the waiting layout before the thread
							// starts, because run() updates it straight away.
							mProgress = (ProgressBar) findViewById(R.id.progressBar1);
							// threadRadar is one Thread object, and Java allows start() only once
							// per Thread; after the layout switch above the grid is no longer
							// shown.
							threadRadar.start();
						}
						else{						
							// Returns the short region name under the "nombre" extra, with
							// RESULT_OK, to the activity that started this one.
							Intent resultado = new Intent();
							resultado.putExtra("nombre", provincia);			
							setResult(RESULT_OK, resultado);
							finish();
						}
					}
		 	});
			
		
	}
	
	/** Capturamos la imagen de la web y la traducimos de código RGB a un color legible por nosotros. */
    Thread threadRadar = new Thread() {
        // Runs off the UI thread: it builds the URL, downloads, analyses, then hands the UI work
        // to the handler. Progress is set to 33 after the URL and 66 after the download; nothing
        // here sets it higher.
        @Override
        public void run() {
        		
            	String urlRadar=Comun.getUrlRadar(provincia);
				   	
            	mProgress.setProgress(33); 
            	
        		// The network download happens here, inside the thread, which keeps it off the UI
        		// thread.
        		imagen = Comun.capturarImagenWeb(urlRadar);
        		
        		mProgress.setProgress(66); 
        		
	        	// A null download shows the nodisp drawable and skips the analysis, so
	        	// listaResultados keeps its previous contents (empty on first use) and the list
	        	// shows no rows.
	        	if(imagen==null)        		
	        		imagen = BitmapFactory.decodeResource(getResources(), R.drawable.nodisp);
	        	else
	        		procesarDatosImagen();
		       	
	        	// View changes must run on the main thread. Posting through handler moves
	        	// actualizarResultados there once imagen and listaResultados are complete.
	        	handler.post(actualizarResultados);
        }
    };    
    
    /**
     * Created while the activity object is built on the main thread, so its posts run on the main
     * looper.
     */
    Handler handler = new Handler();
    private AdaptadorResultados miAdaptador;    
    
    /**
     * Runs on the main thread. It replaces the waiting layout, binds the result list and shows
     * imagen sized against the display.
     */
    final Runnable actualizarResultados = new Runnable() {
       public void run() {
       		//Mostramos el layout de la nueva actividad(en este caso el zoom).
       		setContentView(R.layout.zoom);
       		
            //Damos valor a la lista.
    		ListView lstResultados=(ListView)findViewById(R.id.LstResultados);
    		// Built here rather than in onCreate because the list only exists in the zoom layout,
    		// and by now listaResultados has been filled.
    		miAdaptador = new AdaptadorResultados(RegionalesActivity.this);
    		lstResultados.setAdapter(miAdaptador);    		
    		
    		//Inicializamos la clase que va a hacer el zoom.
        	_touchImageView = (TouchImageView) findViewById(R.id.ZoomView);        	
        	
            final Display display = getWindowManager().getDefaultDisplay();
            
            if(imagen!=null)
           	_touchImageView.setImage(imagen, display.getWidth(), display.getHeight());
           	
       }
    };    
	
    /** Se encarga de procesar los datos obtenidos del radar. */
	public void procesarDatosImagen(){		
		
		// Centre of the radar area: x is half the width, and y leaves out the bottom 50 rows. For
		// a 400x450 image the centre is (200, 200).
		int centrox=(imagen.getWidth()/2);					
		int centroy=((imagen.getHeight()-50)/2);
		int cantidad;			

		int pixeles1EncontradosCerca;
		int pixeles1EncontradosMedio;
		int pixeles1EncontradosLejos;
		int pixeles2EncontradosCerca;
		int pixeles2EncontradosMedio;
		int pixeles2EncontradosLejos;		
		int pixeles3EncontradosCerca;
		int pixeles3EncontradosMedio;
		int pixeles3EncontradosLejos;
		int pixeles4EncontradosCerca;
		int pixeles4EncontradosMedio;
		int pixeles4EncontradosLejos;
		int pixeles5EncontradosCerca;
		int pixeles5EncontradosMedio;
		int pixeles5EncontradosLejos;
		int pixeles6EncontradosCerca;
		int pixeles6EncontradosMedio;
		int pixeles6EncontradosLejos;
		int pixeles7EncontradosCerca;
		int pixeles7EncontradosMedio;
		int pixeles7EncontradosLejos;
		int pixeles8EncontradosCerca;
		int pixeles8EncontradosMedio;
		int pixeles8EncontradosLejos;
		int pixeles9EncontradosCerca;
		int pixeles9EncontradosMedio;
		int pixeles9EncontradosLejos;
		int pixeles10EncontradosCerca;
		int pixeles10EncontradosMedio;
		int pixeles10EncontradosLejos;
		int pixeles11EncontradosCerca;
		int pixeles11EncontradosMedio;
		int pixeles11EncontradosLejos;	
		
		// Each colour has three counters, one per distance band, and all start at zero on every
		// call.
		pixeles1EncontradosCerca=pixeles1EncontradosMedio=pixeles1EncontradosLejos=0;
		pixeles2EncontradosCerca=pixeles2EncontradosMedio=pixeles2EncontradosLejos=0;
		pixeles3EncontradosCerca=pixeles3EncontradosMedio=pixeles3EncontradosLejos=0;
		pixeles4EncontradosCerca=pixeles4EncontradosMedio=pixeles4EncontradosLejos=0;
		pixeles5EncontradosCerca=pixeles5EncontradosMedio=pixeles5EncontradosLejos=0;
		pixeles6EncontradosCerca=pixeles6EncontradosMedio=pixeles6EncontradosLejos=0;
		pixeles7EncontradosCerca=pixeles7EncontradosMedio=pixeles7EncontradosLejos=0;
		pixeles8EncontradosCerca=pixeles8EncontradosMedio=pixeles8EncontradosLejos=0;
		pixeles9EncontradosCerca=pixeles9EncontradosMedio=pixeles9EncontradosLejos=0;
		pixeles10EncontradosCerca=pixeles10EncontradosMedio=pixeles10EncontradosLejos=0;
		pixeles11EncontradosCerca=pixeles11EncontradosMedio=pixeles11EncontradosLejos=0;
		cantidad=0;
		
		// copy with true gives a mutable ARGB_8888 bitmap, which setPixel needs. The colour tests
		// keep reading the unmarked original, so the gray and white markings never change what a
		// later sample reads.
		Bitmap bitmap = imagen.copy(Bitmap.Config.ARGB_8888, true);		
		
		// Samples every third pixel from offset 5 in both directions and skips the bottom 30 rows,
		// so each count covers about one ninth of the pixels in its area.
		for (int i=5;i<imagen.getWidth();i=i+3){
			for (int j=5;j<imagen.getHeight()-30;j=j+3){	
				
				// Opaque pixels give eight hex digits, the same form as COLOR1 to COLOR11;
				// anything else matches no colour.
				String valorHex=Integer.toHexString(imagen.getPixel(i, j));
				// Euclidean distance in pixels. With centre (200, 200), sample (230, 240) gives
				// sqrt(900+1600)=50. That is not below CERCA, so the sample falls in the middle
				// band.
				double distancia=(Math.sqrt((centrox-i)*(centrox-i)+(centroy-j)*(centroy-j)));
				
				boolean tratarPixel=false;
				
			   	// Near samples are painted gray at the point and its right neighbour, middle
			   	// samples white, and far samples are left unchanged. Samples at or beyond centrox
			   	// from the centre are neither painted nor counted.
			   	if(distancia<CERCA){
			   		bitmap.setPixel(i, j, Color.GRAY);
			   		bitmap.setPixel(i+1, j, Color.GRAY);
			   		tratarPixel=true;
			   	}			   	
			   	else if(distancia<(LEJOS)){
			   		bitmap.setPixel(i, j, Color.WHITE);
			   		tratarPixel=true;			   		
			   	}	
			   	else if(distancia< centrox){
			   		tratarPixel=true;			   		
			   	}
				
				// The hex strings differ, so at most one colour test matches, and a counted sample
				// adds to exactly one counter for its band.
				if(tratarPixel){
					//Se cuentan los pixeles que hay de cada color.
					if(valorHex.equalsIgnoreCase(COLOR1)){
						// cantidad adds a weight that rises by 6 per colour index, from 12 for
						// COLOR1 to 72 for COLOR11.
						cantidad=cantidad+12;						
					   	if(distancia<CERCA){
					   		pixeles1EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles1EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles1EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR2)){
						cantidad=cantidad+18;						
					   	if(distancia<CERCA){
					   		pixeles2EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles2EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles2EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR3)){
						cantidad=cantidad+24;						
					   	if(distancia<CERCA){
					   		pixeles3EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles3EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles3EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR4)){
						cantidad=cantidad+30;						
					   	if(distancia<CERCA){
					   		pixeles4EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles4EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles4EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR5)){
						cantidad=cantidad+36;						
					   	if(distancia<CERCA){
					   		pixeles5EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles5EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles5EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR6)){
						cantidad=cantidad+42;						
					   	if(distancia<CERCA){
					   		pixeles6EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles6EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles6EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR7)){
						cantidad=cantidad+48;						
					   	if(distancia<CERCA){
					   		pixeles7EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles7EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles7EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR8)){
						cantidad=cantidad+54;						
					   	if(distancia<CERCA){
					   		pixeles8EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles8EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles8EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR9)){
						cantidad=cantidad+60;						
					   	if(distancia<CERCA){
					   		pixeles9EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles9EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles9EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR10)){
						cantidad=cantidad+66;						
					   	if(distancia<CERCA){
					   		pixeles10EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles10EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles10EncontradosLejos++;
					   	}
					}
					else if(valorHex.equalsIgnoreCase(COLOR11)){
						cantidad=cantidad+72;						
					   	if(distancia<CERCA){
					   		pixeles11EncontradosCerca++;
					   	}			   	
					   	else if(distancia<(LEJOS)){
							pixeles11EncontradosMedio++;
					   	}	
					   	else if(distancia< centrox){
					   		pixeles11EncontradosLejos++;
					   	}
					}	   
				}				
			}
		}
		
		//Asignamos la imagen nueva con los pixeles blancos y grises dibujados.
		imagen=bitmap;
		
		////////////////////////
		//Comprobacion de lo que contiene nuestra cama de píxeles. Nos dice si está lloviendo cerca, a más de 50 o a más de 100 kms.		
 
		//Cerca.
			if(pixeles1EncontradosCerca>GRANDE || pixeles2EncontradosCerca>GRANDE){
				
				// Within each intensity group the size tests run from large to small and stop at
				// the first match, and a group qualifies if any one of its colours reaches the
				// size. Example: a near count of 40 for COLOR1 and 310 for COLOR2 gives the large
				// message.
				listaResultados.add("Está lloviendo débilmente cerca. Es una nube grande.");
				alarmaDebilGrandeCerca=true;
			}
			else if(((pixeles1EncontradosCerca>MEDIANA && pixeles1EncontradosCerca<=GRANDE)) || ((pixeles2EncontradosCerca>MEDIANA && pixeles2EncontradosCerca<=GRANDE))){
				
				// Medium needs a count above 50 and at most 300; for example, 51 qualifies, while
				// 50 falls to the small test.
				listaResultados.add("Está lloviendo débilmente cerca. Es una nube mediana.");
				alarmaDebilMedianaCerca=true;
			}
			else if(((pixeles1EncontradosCerca>PEQUE && pixeles1EncontradosCerca<=MEDIANA)) || ((pixeles2EncontradosCerca>PEQUE && pixeles2EncontradosCerca<=MEDIANA))){
				
				// Small covers counts from 3 to 50; a count of 2 gives no message for that colour.
				listaResultados.add("Está lloviendo débilmente cerca. Es una nube pequeña.");
				alarmaDebilPequeCerca=true;
			}
			//Está lloviendo mucho.
			if((pixeles3EncontradosCerca>GRANDE) || (pixeles4EncontradosCerca>GRANDE) || (pixeles5EncontradosCerca>GRANDE)){

				// The moderate group covers COLOR3 to COLOR5. Each group and band adds at most one
				// sentence, so the list gets at most twelve.
				listaResultados.add("Está lloviendo moderadamente cerca. Es una nube grande.");
				alarmaModeradaGrandeCerca=true;
			}
			else if(((pixeles3EncontradosCerca>MEDIANA && pixeles3EncontradosCerca<=GRANDE)) || ((pixeles4EncontradosCerca>MEDIANA && pixeles4EncontradosCerca<=GRANDE)) || ((pixeles5EncontradosCerca>MEDIANA && pixeles5EncontradosCerca<=GRANDE))){

				listaResultados.add("Está lloviendo moderadamente cerca. Es una nube mediana.");
				alarmaModeradaMedianaCerca=true;
			}
			else if(((pixeles3EncontradosCerca>PEQUE && pixeles3EncontradosCerca<=MEDIANA)) || ((pixeles4EncontradosCerca>PEQUE && pixeles4EncontradosCerca<=MEDIANA)) || ((pixeles5EncontradosCerca>PEQUE && pixeles5EncontradosCerca<=MEDIANA))){

				listaResultados.add("Está lloviendo moderadamente cerca. Es una nube pequeña.");
				alarmaModeradaPequeCerca=true;
			}
			//Está lloviendo mucho.
			if((pixeles6EncontradosCerca>GRANDE) || pixeles7EncontradosCerca>GRANDE || (pixeles8EncontradosCerca>GRANDE)){

				listaResultados.add("Está lloviendo fuerte cerca. Es una nube grande.");
				alarmaFuerteGrandeCerca=true;
			}
			else if(((pixeles6EncontradosCerca>MEDIANA && pixeles6EncontradosCerca<=GRANDE)) || ((pixeles7EncontradosCerca>MEDIANA && pixeles7EncontradosCerca<=GRANDE)) || ((pixeles8EncontradosCerca>MEDIANA && pixeles8EncontradosCerca<=GRANDE))){

				listaResultados.add("Está lloviendo fuerte cerca. Es una nube mediana.");
				alarmaFuerteMedianaCerca=true;
			}
			else if(((pixeles6EncontradosCerca>PEQUE && pixeles6EncontradosCerca<=MEDIANA)) || ((pixeles7EncontradosCerca>PEQUE && pixeles7EncontradosCerca<=MEDIANA)) || ((pixeles8EncontradosCerca>PEQUE && pixeles8EncontradosCerca<=MEDIANA))){

				listaResultados.add("Está lloviendo fuerte cerca. Es una nube pequeña.");
				alarmaFuertePequeCerca=true;
			}
			//Está lloviendo muchísimo.
			if(pixeles9EncontradosCerca>GRANDE || pixeles10EncontradosCerca>GRANDE || (pixeles11EncontradosCerca>GRANDE)){

				// Torrential results set the Fuerte flags, the same ones the strong group above
				// sets.
				listaResultados.add("Está lloviendo torrencialmente cerca. Es una nube grande.");
				alarmaFuerteGrandeCerca=true;
			}
			else if(((pixeles9EncontradosCerca>MEDIANA && pixeles9EncontradosCerca<=GRANDE)) || ((pixeles10EncontradosCerca>MEDIANA && pixeles10EncontradosCerca<=GRANDE)) || ((pixeles11EncontradosCerca>MEDIANA && pixeles11EncontradosCerca<=GRANDE))){

				listaResultados.add("Está lloviendo torrencialmente cerca. Es una nube mediana.");
				alarmaFuerteMedianaCerca=true;
			}
			else if(((pixeles9EncontradosCerca>PEQUE && pixeles9EncontradosCerca<=MEDIANA)) || ((pixeles10EncontradosCerca>PEQUE && pixeles10EncontradosCerca<=MEDIANA))|| ((pixeles11EncontradosCerca>PEQUE && pixeles11EncontradosCerca<=MEDIANA))){

				listaResultados.add("Está lloviendo torrencialmente cerca. Es una nube pequeña.");
				alarmaFuertePequeCerca=true;
			}
			
			//A más de 50 kms.
			if((pixeles1EncontradosMedio>GRANDE) || (pixeles2EncontradosMedio>GRANDE)){
				
				// The middle band repeats the near-band tests on the Medio counters, which hold
				// samples from CERCA up to LEJOS.
				listaResultados.add("Está lloviendo débilmente a más de 50 kms. Es una nube grande.");
				alarmaDebilGrandeMedio=true;
			}
			else if(((pixeles1EncontradosMedio>MEDIANA && pixeles1EncontradosMedio<=GRANDE)) || ((pixeles2EncontradosMedio>MEDIANA && pixeles2EncontradosMedio<=GRANDE))){
				
				listaResultados.add("Está lloviendo débilmente a más de 50 kms. Es una nube mediana.");
				alarmaDebilMedianaMedio=true;
			}
			else if(((pixeles1EncontradosMedio>PEQUE && pixeles1EncontradosMedio<=MEDIANA)) || ((pixeles2EncontradosMedio>PEQUE && pixeles2EncontradosMedio<=MEDIANA))){
				
				listaResultados.add("Está lloviendo débilmente a más de 50 kms. Es una nube pequeña.");
				alarmaDebilPequeMedio=true;
			}
			//Está lloviendo mucho.
			if((pixeles3EncontradosMedio>GRANDE) || (pixeles4EncontradosMedio>GRANDE) || (pixeles5EncontradosMedio>GRANDE)){

				listaResultados.add("Está lloviendo moderadamente a más de 50 kms. Es una nube grande.");
				alarmaModeradaGrandeMedio=true;
			}
			else if(((pixeles3EncontradosMedio>MEDIANA && pixeles3EncontradosMedio<=GRANDE)) || ((pixeles4EncontradosMedio>MEDIANA && pixeles4EncontradosMedio<=GRANDE)) || ((pixeles5EncontradosMedio>MEDIANA && pixeles5EncontradosMedio<=GRANDE))){

				listaResultados.add("Está lloviendo moderadamente a más de 50 kms. Es una nube mediana.");
				alarmaModeradaMedianaMedio=true;
			}
			else if(((pixeles3EncontradosMedio>PEQUE && pixeles3EncontradosMedio<=MEDIANA)) || ((pixeles4EncontradosMedio>PEQUE && pixeles4EncontradosMedio<=MEDIANA)) || ((pixeles5EncontradosMedio>PEQUE && pixeles5EncontradosMedio<=MEDIANA))){

				listaResultados.add("Está lloviendo moderadamente a más de 50 kms. Es una nube pequeña.");
				alarmaModeradaPequeMedio=true;
			}
			//Está lloviendo mucho.
			if((pixeles6EncontradosMedio>GRANDE) || pixeles7EncontradosMedio>GRANDE || (pixeles8EncontradosMedio>GRANDE)){

				listaResultados.add("Está lloviendo fuerte a más de 50 kms. Es una nube grande.");
				alarmaFuerteGrandeMedio=true;
			}
			else if(((pixeles6EncontradosMedio>MEDIANA && pixeles6EncontradosMedio<=GRANDE)) || ((pixeles7EncontradosMedio>MEDIANA && pixeles7EncontradosMedio<=GRANDE)) || ((pixeles8EncontradosMedio>MEDIANA && pixeles8EncontradosMedio<=GRANDE))){

				listaResultados.add("Está lloviendo fuerte a más de 50 kms. Es una nube mediana.");
				alarmaFuerteMedianaMedio=true;
			}
			else if(((pixeles6EncontradosMedio>PEQUE && pixeles6EncontradosMedio<=MEDIANA)) || ((pixeles7EncontradosMedio>PEQUE && pixeles7EncontradosMedio<=MEDIANA)) || ((pixeles8EncontradosMedio>PEQUE && pixeles8EncontradosMedio<=MEDIANA))){

				listaResultados.add("Está lloviendo fuerte a más de 50 kms. Es una nube pequeña.");
				alarmaFuertePequeMedio=true;
			}
			//Está lloviendo muchísimo.
			if(pixeles9EncontradosMedio>GRANDE || pixeles10EncontradosMedio>GRANDE || (pixeles11EncontradosMedio>GRANDE)){

				listaResultados.add("Está lloviendo torrencialmente a más de 50 kms. Es una nube grande.");
				alarmaFuerteGrandeMedio=true;
			}
			else if(((pixeles9EncontradosMedio>MEDIANA && pixeles9EncontradosMedio<=GRANDE)) || ((pixeles10EncontradosMedio>MEDIANA && pixeles10EncontradosMedio<=GRANDE)) || ((pixeles11EncontradosMedio>MEDIANA && pixeles11EncontradosMedio<=GRANDE))){

				listaResultados.add("Está lloviendo torrencialmente a más de 50 kms. Es una nube mediana.");
				alarmaFuerteMedianaMedio=true;
			}
			else if(((pixeles9EncontradosMedio>PEQUE && pixeles9EncontradosMedio<=MEDIANA)) || ((pixeles10EncontradosMedio>PEQUE && pixeles10EncontradosMedio<=MEDIANA))|| ((pixeles11EncontradosMedio>PEQUE && pixeles11EncontradosMedio<=MEDIANA))){

				listaResultados.add("Está lloviendo torrencialmente a más de 50 kms. Es una nube pequeña.");
				alarmaFuertePequeMedio=true;
			}

			
			//A más de 100 kms.
			if(pixeles1EncontradosLejos>GRANDE || pixeles2EncontradosLejos>GRANDE){
				
				// Far band: the Lejos counters hold samples from LEJOS out to half the image
				// width.
				listaResultados.add("Está lloviendo débilmente lejos. Es una nube grande.");
				alarmaDebilGrandeLejos=true;
			}
			else if(((pixeles1EncontradosLejos>MEDIANA && pixeles1EncontradosLejos<=GRANDE)) || ((pixeles2EncontradosLejos>MEDIANA && pixeles2EncontradosLejos<=GRANDE))){
				
				listaResultados.add("Está lloviendo débilmente lejos. Es una nube mediana.");
				alarmaDebilMedianaLejos=true;
			}
			else if(((pixeles1EncontradosLejos>PEQUE && pixeles1EncontradosLejos<=MEDIANA)) || ((pixeles2EncontradosLejos>PEQUE && pixeles2EncontradosLejos<=MEDIANA))){
				
				listaResultados.add("Está lloviendo débilmente lejos. Es una nube pequeña.");
				alarmaDebilPequeLejos=true;
			}
			//Está lloviendo mucho.
			if((pixeles3EncontradosLejos>GRANDE) || (pixeles4EncontradosLejos>GRANDE) || (pixeles5EncontradosLejos>GRANDE)){

				listaResultados.add("Está lloviendo moderadamente lejos. Es una nube grande.");
				alarmaModeradaGrandeLejos=true;
			}
			else if(((pixeles3EncontradosLejos>MEDIANA && pixeles3EncontradosLejos<=GRANDE)) || ((pixeles4EncontradosLejos>MEDIANA && pixeles4EncontradosLejos<=GRANDE)) || ((pixeles5EncontradosLejos>MEDIANA && pixeles5EncontradosLejos<=GRANDE))){

				listaResultados.add("Está lloviendo moderadamente lejos. Es una nube mediana.");
				alarmaModeradaMedianaLejos=true;
			}
			else if(((pixeles3EncontradosLejos>PEQUE && pixeles3EncontradosLejos<=MEDIANA)) || ((pixeles4EncontradosLejos>PEQUE && pixeles4EncontradosLejos<=MEDIANA)) || ((pixeles5EncontradosLejos>PEQUE && pixeles5EncontradosLejos<=MEDIANA))){

				listaResultados.add("Está lloviendo moderadamente lejos. Es una nube pequeña.");
				alarmaModeradaPequeLejos=true;
			}
			//Está lloviendo mucho.
			if((pixeles6EncontradosLejos>GRANDE) || pixeles7EncontradosLejos>GRANDE || (pixeles8EncontradosLejos>GRANDE)){

				listaResultados.add("Está lloviendo fuerte lejos. Es una nube grande.");
				alarmaFuerteGrandeLejos=true;
			}
			else if(((pixeles6EncontradosLejos>MEDIANA && pixeles6EncontradosLejos<=GRANDE)) || ((pixeles7EncontradosLejos>MEDIANA && pixeles7EncontradosLejos<=GRANDE)) || ((pixeles8EncontradosLejos>MEDIANA && pixeles8EncontradosLejos<=GRANDE))){

				listaResultados.add("Está lloviendo fuerte lejos. Es una nube mediana.");
				alarmaFuerteMedianaLejos=true;
			}
			else if(((pixeles6EncontradosLejos>PEQUE && pixeles6EncontradosLejos<=MEDIANA)) || ((pixeles7EncontradosLejos>PEQUE && pixeles7EncontradosLejos<=MEDIANA)) || ((pixeles8EncontradosLejos>PEQUE && pixeles8EncontradosLejos<=MEDIANA))){

				listaResultados.add("Está lloviendo fuerte lejos. Es una nube pequeña.");
				alarmaFuertePequeLejos=true;
			}
			//Está lloviendo muchísimo.
			if(pixeles9EncontradosLejos>GRANDE || pixeles10EncontradosLejos>GRANDE || (pixeles11EncontradosLejos>GRANDE)){

				listaResultados.add("Está lloviendo torrencialmente lejos. Es una nube grande.");
				alarmaFuerteGrandeLejos=true;
			}
			else if(((pixeles9EncontradosLejos>MEDIANA && pixeles9EncontradosLejos<=GRANDE)) || ((pixeles10EncontradosLejos>MEDIANA && pixeles10EncontradosLejos<=GRANDE)) || ((pixeles11EncontradosLejos>MEDIANA && pixeles11EncontradosLejos<=GRANDE))){

				listaResultados.add("Está lloviendo torrencialmente lejos. Es una nube mediana.");
				alarmaFuerteMedianaLejos=true;
			}
			else if(((pixeles9EncontradosLejos>PEQUE && pixeles9EncontradosLejos<=MEDIANA)) || ((pixeles10EncontradosLejos>PEQUE && pixeles10EncontradosLejos<=MEDIANA))|| ((pixeles11EncontradosLejos>PEQUE && pixeles11EncontradosLejos<=MEDIANA))){

				listaResultados.add("Está lloviendo torrencialmente lejos. Es una nube pequeña.");
				alarmaFuertePequeLejos=true;
			}
			
			// Adds a row only when no group in any band passed PEQUE; gestionarIconoAlarma maps
			// that row to the sol drawable.
			if(listaResultados.size()==0)
				listaResultados.add("No está lloviendo.");
	}
	
	//Se encarga de asignar el icono correspondiente a la caracteristicas del estado metereológico que se encontro tras analizalo.	
	public int gestionarIconoAlarma(String tipoLluvia){
		// Picks an icon by searching the sentence for intensity words and size words, and the
		// first matching branch wins. "torrencialmente" and "fuerte" share the heavy icons,
		// "moderadamente" contains "moderada", and "débilmente" contains "débil". Text with none
		// of these, such as "No está lloviendo.", gets sol.
		int recurso=0;
		
		// Example: "Está lloviendo fuerte cerca. Es una nube mediana." fails this branch because
		// it lacks "grande", then matches the next branch, giving medianamucha.
		if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemucha;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemedio;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandepoca;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianapoca;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequepoca;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemucha;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemedio;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandepoca;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianapoca;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequepoca;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamucha;
		else if((tipoLluvia.contains("torrencial") || tipoLluvia.contains("fuerte")) && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemucha;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("grande"))
			recurso=R.drawable.grandemedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.medianamedio;
		else if(tipoLluvia.contains("moderada") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequemedio;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("grande"))
			recurso=R.drawable.pequemucha;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("mediana"))
			recurso=R.drawable.pequemedio;
		else if(tipoLluvia.contains("débil") && tipoLluvia.contains("pequeña"))
			recurso=R.drawable.pequepoca;
		else
			recurso=R.drawable.sol;
		
		// Always a drawable id, since the final else covers any text that matches no branch.
		return recurso;
	}
	   
	@Override   
    public void onConfigurationChanged(Configuration nuevaconfig)     
    {   	
		// Only forwards to the superclass, so a configuration change delivered here leaves the
		// current layout, list and image as they are.
		super.onConfigurationChanged(nuevaconfig);											  	        
    }
	
}
