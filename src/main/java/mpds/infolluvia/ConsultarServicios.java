/*
 * Runs one background download job, picked by the "procedencia" extra, behind a horizontal
 * progress dialog, then finishes with a result code for the calling activity. onCreate copies the
 * intent extras into static fields, chooses the dialog message, opens any resources a branch
 * needs, and starts MiTareaAsincronaDialog. Its doInBackground reads those statics and calls the
 * static fetch methods, which scrape HTML or CSV lines or parse XML from remote services. The
 * results go into shared static holders such as Infolluvia.datosPrediccion, Infolluvia.radar, the
 * FiltroDatosObservacionActivity lists and UltimaImagenActivity.imagen. Most fetch methods store
 * their open connection stream in the static s, so onStop, onPostExecute and onCancelled can close
 * whichever stream was opened last.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity whose only visible content is a background layout and the progress dialog. All real
 * work happens in the nested task, which can reach only static members, so the per-launch inputs
 * are kept in static fields.
 */
public class ConsultarServicios extends Activity
{
	/**
	 * Postal-code table opened from a raw resource only when procedencia is "prediccion" or
	 * "configuracion". obtenerPrevision reads it once and closes it through its reader, so it must
	 * be reopened before any further read.
	 */
	static InputStream codigospostales;
	/**
	 * The "perfil" preferences. The task reads localizacionAutomatica, cpAemet and localizacion
	 * from them to choose how the forecast is located.
	 */
	static SharedPreferences settings;	
	
	/**
	 * Base addresses that the fetch methods complete by appending values: URL_PREVISION is
	 * followed by a code and XML, the geocoding bases by an encoded address or "lat,lng", and
	 * URL_SOLSALE by a query string.
	 */
	public static final String URL_COORDENADAS = "http://maps.googleapis.com/maps/api/geocode/xml?sensor=true&address=";
	public static final String URL_LOCALIZACION = "http://maps.googleapis.com/maps/api/geocode/xml?sensor=true&latlng=";
	public static final String URL_PREVISION = "http://www.aemet.es/xml/municipios/localidad_";	
	public static final String XML = ".xml";
	public static final String URL_SOLSALE = "http://www.sunrisesunset.com/mobile/day.asp?";
	public static final String URL_ALTITUD = "https://maps.googleapis.com/maps/api/elevation/xml?locations=";
	
	/**
	 * Launch inputs copied from the intent extras in onCreate. They are static, so a new launch of
	 * this activity overwrites the values a still-running task may be reading.
	 */
	static String procedencia;
	static String municipio;
	static String param;
	static String texto;
	static String nombre;
	static String provincia;
	static String dato;
	static String web;
	
	private String latitud;
	private String longitud;
	/**
	 * Shared "last opened stream". It starts as a stream whose close() does nothing, so the close
	 * calls in onStop, onPostExecute and onCancelled never meet null even when no fetch has run
	 * yet.
	 */
	static InputStream s = new InputStream(){
	@Override
	public int read() throws IOException 
	{
	return 0;
	}
	};
	/**
	 * Static so the static task can update and dismiss it. It is recreated on each onCreate.
	 */
	private static ProgressDialog pDialog;
	
	private int mProgressStatus = 0;
	/**
	 * Created once per activity instance. An AsyncTask can be executed only once, so a second
	 * execute on the same object would throw.
	 */
	public MiTareaAsincronaDialog tarea;
	private Geocoder gc = null;
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	/**
	 * Endpoint of the report-sending call. The "cuentalo" branch appends the encoded text, name,
	 * province and a millisecond timestamp as query parameters.
	 */
	static final String URL_WERSERVICES_CUENTALO = "http://servicio.example/infolluvia/cuentalomail.php";	
	
	/**
	 * Fallback image, decoded only when procedencia is "inicio". It is used when the radar page
	 * does not yield exactly 24 image addresses.
	 */
	static Bitmap nodisp;
	
	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) 
	{
		super.onConfigurationChanged(nuevaconfig);
	}
	
	@Override
	public void onCreate	(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView. Calling it after the content is set
		// makes the platform throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.fondo);		
		settings = getSharedPreferences("perfil", 0);
		// Keeps the display on while downloads run, so the screen does not turn off in the middle
		// of a long animation fetch.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		pDialog = new ProgressDialog(this, R.style.Theme_Dialog_Translucent);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
		pDialog.setMessage("Obteniendo imágenes...");			
		// With the dialog not cancelable, the back key and outside touches do not cancel it. The
		// neutral button below is the in-dialog way to stop the task.
		pDialog.setCancelable(false);
		pDialog.setMax(100);
	    pDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancelar",
	      new DialogInterface.OnClickListener() 
	      {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{				
					// The button dismisses the dialog and cancels the task with interruption.
					// Cancellation then makes the framework call onCancelled instead of
					// onPostExecute, which finishes the activity with RESULT_CANCELED.
					pDialog.dismiss();
					tarea.cancel(true);
				}});		

		// The caller must supply extras that include "procedencia". With no extras, or no
		// procedencia, the calls below throw NullPointerException before the task starts.
		Bundle bundle = getIntent().getExtras();				
		procedencia = bundle.getString("procedencia");
		provincia = bundle.getString("provincia");
		municipio = bundle.getString("municipio");
		dato = bundle.getString("dato");
		web = bundle.getString("web");
		param = bundle.getString("param");
		texto = bundle.getString("texto");
		nombre = bundle.getString("nombre");
		// Message selection falls through to later ifs that may override it. For example,
		// "cuentalo" first gets the images message in the else branch and then "Enviando..." at
		// the last check.
		if (procedencia.equalsIgnoreCase("observacion") || procedencia.equalsIgnoreCase("prediccion") || procedencia.equalsIgnoreCase("configuracion"))
			pDialog.setMessage("Obteniendo datos...");
		else if (procedencia.equalsIgnoreCase("configuracionLocalidad")) {
			pDialog.setMessage("Encontrando localidad...");		
		} else {			
			pDialog.setMessage("Obteniendo imágenes...");		
		}
		
		if (procedencia.equalsIgnoreCase("prediccion") || procedencia.equalsIgnoreCase("configuracion")) {
			pDialog.setMessage("Obteniendo datos...");
			// Only the forecast branches read the postal-code table, so it is opened only for
			// them.
			codigospostales = getResources().openRawResource(R.raw.codigospostales);	
		}
		
		if (procedencia.equalsIgnoreCase("inicio"))
			nodisp = BitmapFactory.decodeResource(getResources(), R.drawable.nodisp);
		
		if (procedencia.equalsIgnoreCase("cuentalo"))
			pDialog.setMessage("Enviando...");
		
		// Always null for a fresh instance. execute then runs onPreExecute on the UI thread before
		// doInBackground starts on a worker thread.
		if (tarea == null) {
			tarea = new MiTareaAsincronaDialog(this);
		}
		tarea.execute();		
	}
	
	/**
	 * Finds up to 24 radar image addresses on the radar page. Each search object asks
	 * encuentraTextos to find the line that contains "imagenN", step one line further, and cut
	 * from 5 characters after "src" through the end of "gif". For the line <img src="r/1.gif">,
	 * "src" is at index 5, so the cut starts at 10 (just past src="). "gif" is at 14, so
	 * substring(10,17) gives r/1.gif. Results keep the order imagen0 to imagen23. Any failure
	 * becomes a bare Exception with no cause.
	 */
	public static ArrayList<String> getUrlsRadar(MiTareaAsincronaDialog tarea) throws Exception
	{
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		ObjetoBusqueda objBusqueda;
		try {
			for (int i=0; i<=23; i++) {
				objBusqueda = new ObjetoBusqueda();
				objBusqueda.setTexto("imagen" + i);					
				objBusqueda.setPosIni(5);
				objBusqueda.setTextoInicio("src");
				objBusqueda.setTextoFin("gif");
				objBusqueda.setNumRenglones(2);
				objsBusqueda.add(objBusqueda);			
			}
			urls = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/observacion/radar", tarea);			
			return urls;
		} catch (Exception e) {
			throw new Exception();
		}
	}
	
	/**
	 * Same scheme as getUrlsRadar, but with 31 markers (imagen0 to imagen30) and png endings, on
	 * the air-quality page selected by param. It can return fewer addresses if the page ends
	 * early.
	 */
	public static ArrayList<String> getUrlsContaminacion(MiTareaAsincronaDialog tarea, String param) throws Exception
	{
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		ObjetoBusqueda objBusqueda;
		try {
			for (int i=0; i<=30; i++) {
				objBusqueda = new ObjetoBusqueda();
				objBusqueda.setTexto("imagen" + i);					
				objBusqueda.setPosIni(5);
				objBusqueda.setTextoInicio("src");
				objBusqueda.setTextoFin("png");
				objBusqueda.setNumRenglones(2);
				objsBusqueda.add(objBusqueda);			
			}
			urls = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/prediccion/calidad_del_aire?opc2=" + param, tarea);			
			return urls;
		} catch (Exception e) {
			throw new Exception();
		}
	}
	
	/**
	 * Same scheme with 24 markers on the satellite page named by param. Images end in "gif" only
	 * when param is "infra" (case ignored); every other param uses "jpg".
	 */
	public static ArrayList<String> getUrlsSatelite(MiTareaAsincronaDialog tarea, String param) throws Exception
	{
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		ObjetoBusqueda objBusqueda;
		try {
			for (int i=0; i<=23; i++) {
				objBusqueda = new ObjetoBusqueda();
				objBusqueda.setTexto("imagen" + i);					
				objBusqueda.setPosIni(5);
				objBusqueda.setTextoInicio("src");
				if (param.equalsIgnoreCase("infra")) {
					objBusqueda.setTextoFin("gif");
				} else {
					objBusqueda.setTextoFin("jpg");
				}
				objBusqueda.setNumRenglones(2);
				objsBusqueda.add(objBusqueda);			
			}
			urls = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/observacion/satelite/" + param, tarea);
			return urls;
		} catch (Exception e) {
			throw new Exception();
		}	
	}				

	/**
	 * Maps a province name to the two-letter code the regional radar query expects, ignoring case.
	 * A name not in the table is appended unchanged, so the request still goes out with that text.
	 * After the mapping, the 24 gif markers are searched as in getUrlsRadar.
	 */
	public static ArrayList<String> getUrlsRadarRegionales(String zona, MiTareaAsincronaDialog tarea) throws Exception
	{
		if (zona.equalsIgnoreCase("A Coruña")) {
			zona = "co";
		} else if (zona.equalsIgnoreCase("Almería")) {
			zona = "am";
		} else if (zona.equalsIgnoreCase("Asturias")) {
			zona = "sa";
		} else if (zona.equalsIgnoreCase("Barcelona")) {
			zona = "ba";
		} else if (zona.equalsIgnoreCase("Cáceres")) {
			zona = "cc";
		} else if (zona.equalsIgnoreCase("Mallorca")) {
			zona = "pm";
		} else if (zona.equalsIgnoreCase("Las Palmas")) {
			zona = "ca";
		} else if (zona.equalsIgnoreCase("Madrid")) {
			zona = "ma";
		} else if (zona.equalsIgnoreCase("Málaga")) {
			zona = "ml";
		} else if (zona.equalsIgnoreCase("Murcia")) {
			zona = "mu";
		} else if (zona.equalsIgnoreCase("Palencia")) {
			zona = "vd";
		} else if (zona.equalsIgnoreCase("Sevilla")) {
			zona = "se";
		} else if (zona.equalsIgnoreCase("Valencia")) {
			zona = "va";
		} else if (zona.equalsIgnoreCase("Vizcaya")) {
			zona = "ss";
		} else if (zona.equalsIgnoreCase("Zaragoza")) {
			zona = "za";
		}		
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		ObjetoBusqueda objBusqueda;
		
		try {
			for (int i=0; i<=23; i++) {
				objBusqueda = new ObjetoBusqueda();
				objBusqueda.setTexto("imagen" + i);					
				objBusqueda.setPosIni(5);
				objBusqueda.setTextoInicio("src");
				objBusqueda.setTextoFin("gif");
				objBusqueda.setNumRenglones(2);
				objsBusqueda.add(objBusqueda);			
			}
			urls = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/observacion/radar?w=1&p=r8" + zona, tarea);
			return urls;
		} catch (Exception e) {
			throw new Exception();
		}	
	}		

	/**
	 * Reads the page once, forward only, and for each search object in list order scans ahead to
	 * the line that contains its marker text, then cuts one value from it. Because lines are
	 * consumed and never revisited, markers must appear in page order. A marker that is absent
	 * consumes the rest of the page, and later objects get no value. The result holds one entry
	 * per object that matched, in order.
	 */
	private static ArrayList<String> encuentraTextos(ArrayList<ObjetoBusqueda> objsBusqueda, String web, MiTareaAsincronaDialog tarea) throws Exception
	{
		int posicion;
		int i;
		int posFin;
		int posIni;
		String valor = "";
		boolean encontrado;
		String text;
		BufferedReader bufferedReader;
		URL url;
		ArrayList<String> textosResultado = new ArrayList<String>();
		int numerocaractereslinea;
		int numRenglones;
		String textoAnterior = "";
		
		try {
			url = new URL(web);
			URLConnection cnn = url.openConnection();
			// The connection stream is kept in s so the lifecycle callbacks can close it if the
			// task is cancelled while reading.
			s = cnn.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(s));
			
			text = "";
			numerocaractereslinea = 0;
			for (i=0; i<objsBusqueda.size() && !tarea.isCancelled(); i++) 
			{
				encontrado = false;
				// Line-by-line mode is used only while the last matched line was shorter than 1000
				// characters. Once a longer line has been seen, no further lines are read, and
				// each remaining object is cut from that same long line by the block further down.
				if (numerocaractereslinea<1000) {
					while (!encontrado && !tarea.isCancelled())
					{
						text = bufferedReader.readLine();
						if (text != null)
						{
							/*
							* Comprobamos si el texto buscado se repite en dos ordenes.
							* En ese caso no realizamos la lectura de nuevas lineas y nos quedamos
							* con la linea ya guardada en la comprobación anterior.
							*/							
							if (textoAnterior.equalsIgnoreCase(objsBusqueda.get(i).getTexto())  || text.contains(objsBusqueda.get(i).getTexto())) 
							{
								/*
								 * Si la linea leida contiene 1000 caracteres o más
								 * dejamos de hacer la lectura por linea y pasamos al manejo de Substring.
								 */
								numerocaractereslinea = text.length();
								if (numerocaractereslinea < 1000) 
								{
									numRenglones = objsBusqueda.get(i).getNumRenglones();
									// numRenglones 0 means the value sits on the marker line
									// itself, at fixed offsets counted from where the marker
									// starts: posIni and posFin are both added to the marker
									// position.
									if (numRenglones == 0)
									{
										posicion = text.indexOf(objsBusqueda.get(i).getTexto());
										valor = text.substring(posicion + objsBusqueda.get(i).getPosIni(), objsBusqueda.get(i).getPosFin() + posicion);
										textosResultado.add(valor);
										encontrado = true;
										textoAnterior = objsBusqueda.get(i).getTexto();
										continue;
									}
									else
									{
										if (numRenglones != 1)
										{
											// Reads numRenglones-1 more lines and cuts the value
											// from the last one read. With the value 2 used by
											// every caller here, exactly one extra line is read.
											while (numRenglones>1 && !tarea.isCancelled())
											{
												text = bufferedReader.readLine();
												if (text != null)
												{
													numRenglones--;
													if (numRenglones == 1)
													{
														// When an end marker is set, the value runs from the
														// start marker plus posIni through the end of the
														// end marker. Otherwise the fixed offsets posIni and
														// posFin from getPosIni and getPosFin are used.
														if (objsBusqueda.get(i).getTextoFin() != null && objsBusqueda.get(i).getTextoFin() != "") 
														{
															posIni = text.indexOf(objsBusqueda.get(i).getTextoInicio()) + objsBusqueda.get(i).getPosIni();
															posFin = text.indexOf(objsBusqueda.get(i).getTextoFin());
															valor = text.substring(posIni, objsBusqueda.get(i).getTextoFin().length() + posFin); 
														}
														else 
														{														
															valor = text.substring(objsBusqueda.get(i).getPosIni(), objsBusqueda.get(i).getPosFin());
														}													
													}
												}
												else
												{
													// The page ended before the required number of
													// lines, so the whole search fails instead of
													// returning a partial list.
													throw new Exception();
												}
											}
										}
										else
										{
											// numRenglones 1 cuts the marker line at the absolute
											// offsets posIni and posFin, not offsets relative to
											// the marker.
											valor = text.substring(objsBusqueda.get(i).getPosIni(), objsBusqueda.get(i).getPosFin());
										}												
										
										textosResultado.add(valor);
										encontrado = true;
										textoAnterior = objsBusqueda.get(i).getTexto();
										continue;
									}										
								}
								else
								{
									// The matched line is 1000 characters or longer. It is only
									// flagged as found here, and the long-line block after this
									// loop extracts it. A line of exactly 1000 characters
									// satisfies neither branch, so that object yields no value.
									encontrado = true;
									continue;
								}							
							}
						} 
						else
						{
							// End of page: setting i to the list size ends the outer for loop
							// after this pass, so the remaining objects are skipped.
							i = objsBusqueda.size();
							encontrado = true;
						}
					}
				}				
				// numerocaractereslinea is not updated again once it is above 1000, so every later
				// object lands here. Each pass cuts text to begin at that object's marker, so
				// later markers are searched only after earlier ones. For example, with imagen0
				// and imagen1 on one long line, the first pass trims text to start at "imagen0"
				// and cuts its value; the next pass trims from "imagen1".
				if (numerocaractereslinea > 1000)
				{
					text = text.substring(text.indexOf(objsBusqueda.get(i).getTexto()));
					posIni = text.indexOf(objsBusqueda.get(i).getTextoInicio()) + objsBusqueda.get(i).getPosIni();
					posFin = text.indexOf(objsBusqueda.get(i).getTextoFin());
					valor = text.substring(posIni, objsBusqueda.get(i).getTextoFin().length() + posFin); 
					textosResultado.add(valor);										
				}				
			}
		return textosResultado;
		}
		catch (Exception e) 
		{
			// Any failure, including cancellation side effects or index errors from a changed page
			// layout, is reported as a plain Exception, and the partial list is dropped.
			throw new Exception();
		}
		
	}				
	
	/**
	 * Downloads the forecast XML for one municipality code and copies today's and tomorrow's
	 * temperatures, sky state and the lowest snow level into Infolluvia.datosPrediccion. It
	 * returns true on success and throws otherwise, never returning false. Only parser and I/O
	 * exceptions are wrapped; runtime exceptions from missing nodes propagate as they are.
	 */
	private static boolean getPrevisionCorta(String cp, MiTareaAsincronaDialog tarea) throws Exception
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int cotaNieveIntAux = 0;
		int cotaNieveInt = 10000; //Coloco la cota un valor por encima de cualquier posible cotaen españa
		// Resetting s to a no-op stream before connecting means that a failed connection leaves
		// nothing stale for later close calls.
		s = new InputStream(){
		@Override
		public int read() throws IOException 
		{
		return 0;
		}
		};
		URLConnection cnn;
		boolean seguir = true;
		boolean hoyEncontrado = false;
		boolean mananaEncontrado = false;
		
		try
		{			
			URL url = new URL(URL_PREVISION + cp + XML);
			cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(s);
			Element docElemento = doc.getDocumentElement();			
			NodeList localidadNodeList = docElemento.getElementsByTagName( "nombre" );
			// Reaching the first text node of "nombre" is required. A document without it throws
			// NullPointerException here, although the value itself is not kept.
			NodeList localidadNodeList2 = localidadNodeList.item(0).getChildNodes();
			Node textoLNode = localidadNodeList2.item( 0 );
			textoLNode.getNodeValue(); 
			Node diaNode = null;
			Element elemento;
			NamedNodeMap atts;
			Node temperaturaNode;
			String periodo;
			NodeList estadoCieloList;
			NodeList temperaturaNodeList;
			NodeList cotanieveList;
			
			NodeList prediccionNodeList = docElemento.getElementsByTagName( "prediccion" );
			// Walks prediccion elements, then their day children, then each day's child elements.
			// seguir stops all three loops once both today's and tomorrow's temperatures are
			// stored, and cancellation stops them at once.
			for (i=0; seguir && prediccionNodeList.getLength()>i && !tarea.isCancelled(); i++)
			{
				Node prediccionDiaNode = prediccionNodeList.item(i);
				NodeList prediccionDiaNodeList = prediccionDiaNode.getChildNodes();
				for (j=0; seguir && prediccionDiaNodeList.getLength()>j && !tarea.isCancelled(); j++)
				{
					diaNode = prediccionDiaNodeList.item(j);
					if (diaNode.getNodeType() == Node.ELEMENT_NODE)
					{
						atts = diaNode.getAttributes();
						// Every element child of prediccion must carry a fecha attribute. One
						// without it makes atts.getNamedItem return null and the next line throws.
						final Node fechaNode = atts.getNamedItem("fecha");
						final String fecha = fechaNode.getNodeValue();
						// Today and tomorrow are computed in the device's default time zone on
						// every iteration. Adding 86400000 ms (24 h) moves to the next calendar
						// date, which is compared as yyyy-MM-dd text with the fecha attribute.
						SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd"); 
						Date hoy = new Date();						
						String stringHoy = formatoFecha.format(hoy);
						Date manana = new Date (hoy.getTime() + 86400000);// 1000x60x60x24x1
						String stringManana = formatoFecha.format(manana);						
						if (stringHoy.equalsIgnoreCase(fecha) || stringManana.equalsIgnoreCase(fecha))
						{									
							temperaturaNodeList = diaNode.getChildNodes();							
							for ( k=0; temperaturaNodeList.getLength()>k && seguir && !tarea.isCancelled(); k++)
							{
								temperaturaNode = temperaturaNodeList.item(k);
								if (temperaturaNode.getNodeType() == Node.ELEMENT_NODE)
								{									
									elemento = (Element)temperaturaNode;
									
									if (elemento.getNodeName().equalsIgnoreCase("temperatura"))
									{										
										if (stringHoy.equalsIgnoreCase(fecha))
										{
											// getTagValue takes the first maxima and minima
											// descendants of the temperatura element.
											Infolluvia.datosPrediccion.setTmaxHoy(getTagValue("maxima", elemento));
											Infolluvia.datosPrediccion.setTminHoy(getTagValue("minima", elemento));
											hoyEncontrado = true;
										}
										else if (stringManana.equalsIgnoreCase(fecha))
										{
											Infolluvia.datosPrediccion.setTmaxManana(getTagValue("maxima", elemento));
											Infolluvia.datosPrediccion.setTminManana(getTagValue("minima", elemento));
											mananaEncontrado = true;
										}										
									} 
									else if (elemento.getNodeName().equalsIgnoreCase("cota_nieve_prov"))
									{
										// Only today's snow levels count. The minimum over all of
										// today's numeric values is kept: values 600 and 800 leave
										// cotaNieveInt at 600. Non-numeric text is logged and
										// skipped.
										if (stringHoy.equalsIgnoreCase(fecha))
										{
											cotanieveList = elemento.getChildNodes();
											if (cotanieveList.getLength()>0)
											{
												String cotaNieve = cotanieveList.item(0).getNodeValue();
												if (cotaNieve != null) {
													try {
														cotaNieveIntAux = Integer.valueOf(cotaNieve).intValue();
														if (cotaNieveIntAux<cotaNieveInt) {
															cotaNieveInt = cotaNieveIntAux;
														}														
													} catch (Exception e) {
														e.printStackTrace();
													}
												}												
											}
										}										
									}
									else if (elemento.getNodeName().equalsIgnoreCase("estado_cielo"))
									{
										if (stringHoy.equalsIgnoreCase(fecha))
										{
											estadoCieloList = elemento.getChildNodes();									
											periodo = elemento.getAttribute("periodo"); 
											// Only the half-day periods "00-12" and "12-24" are
											// used; any other period value is ignored.
											// getAttribute returns an empty string when the
											// attribute is absent, and that also fails these
											// tests.
											if (estadoCieloList.getLength()>0 && periodo!=null && (periodo.equalsIgnoreCase("00-12") || periodo.equalsIgnoreCase("12-24")))
											{
												String estadoCielo = estadoCieloList.item(0).getNodeValue();
												if (estadoCielo != null)
												{
													if (periodo.equalsIgnoreCase("00-12")){
														Infolluvia.datosPrediccion.setPredHoyDia(estadoCielo);
													} else if (periodo.equalsIgnoreCase("12-24")) {														
														Infolluvia.datosPrediccion.setPredHoyNoche(estadoCielo);
													}													
												}									
											}
										} else if (stringManana.equalsIgnoreCase(fecha)) {
											estadoCieloList = elemento.getChildNodes();									
											periodo = elemento.getAttribute("periodo"); 
											if (estadoCieloList.getLength()>0 && periodo!=null && (periodo.equalsIgnoreCase("00-12") || periodo.equalsIgnoreCase("12-24")))
											{
												String estadoCielo = estadoCieloList.item(0).getNodeValue();
												if (estadoCielo != null) {
													if (periodo.equalsIgnoreCase("00-12")){
														Infolluvia.datosPrediccion.setPredMananaDia(estadoCielo);
													} else if (periodo.equalsIgnoreCase("12-24")) {
														Infolluvia.datosPrediccion.setPredMananaNoche(estadoCielo);
													}
												}									
											}
										}											
									}
									// Checked after each child. As soon as tomorrow's temperatura
									// is stored, with today's already found, the loops stop, and
									// elements after it in that day are not read.
									if (hoyEncontrado && mananaEncontrado){
										seguir = false;
									}										
								}								
							}
						}
					}
				}					
			}
			// Written even when the loops were stopped by cancellation. If no numeric snow level
			// was found today, the stored value is "10000".
			Infolluvia.datosPrediccion.setCpAemet(cp);
			Infolluvia.datosPrediccion.setCotaNieve(String.valueOf(cotaNieveInt));
			// "--" placeholders replace the temperatures of a day whose temperatura element was
			// not found.
			if (!hoyEncontrado) {
				Infolluvia.datosPrediccion.setTmaxHoy("--");
				Infolluvia.datosPrediccion.setTminHoy("--");
			}
			if (!mananaEncontrado) {
				Infolluvia.datosPrediccion.setTmaxManana("--");
				Infolluvia.datosPrediccion.setTminManana("--");
			}
			s.close();
			return true;
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new Exception();
		}
	}		
	
	/**
	 * Builds a query for the sunrise/sunset page from the coordinates, fixed N/E hemisphere
	 * markers, timezone 1 and today's day, month and year from Comun. It then scans the returned
	 * lines for the first one containing "Sunrise:". Both times are taken from that same line and
	 * stored as text with " AM " or " PM " appended. A page without the marker stores "--" for
	 * both.
	 */
	private static boolean getSolSale(String latitud, String longitud, MiTareaAsincronaDialog tarea) throws Exception
	{	
		int posicion;
		String text;
		String parteVariable;
		BufferedReader bufferedReader;
		boolean encontrado;
		URL url;
		String solSale;
		String solPone;
		int InthoraSolSale;
		int InthoraSolPone;
		int mes;
		
		try
		{			
			Date hoy = new Date();
			parteVariable = "latitude=" + latitud + "&latitude_n_s=N&longitude=" + longitud + "&longitude_e_w=E&timezone=1&dayOfMonth=" + Comun.getDayOfTheMonth(hoy) + "&month=" + Comun.getMonthOfTheYear(hoy) + "&year=" + Comun.getYear(hoy);
			url = new URL(URL_SOLSALE + parteVariable);
			URLConnection cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(s));
			encontrado = false;	
			
			while (!encontrado && !tarea.isCancelled())
			{
				text = bufferedReader.readLine();				
				if (text != null)
				{
					if (text.contains("Sunrise:"))
					{
						text = text.substring(text.indexOf("Sunrise:"));
						// The 8 characters of "Sunrise:" are skipped and the text up to "am" is
						// kept. For "Sunrise: 7:12 am", solSale is " 7:12 ", the hour part " 7"
						// becomes 7 after spaces are removed, and a summer month turns it into
						// "8:12 ".
						solSale = text.substring(8, text.indexOf("am")); 
						posicion = solSale.indexOf(":");
						String horaSolSale = solSale.substring(0, posicion);
						mes = Comun.getMonthOfTheYear(hoy);
						InthoraSolSale = Integer.valueOf(horaSolSale.replaceAll(" ", "")).intValue();						
						
						/* Sumamos una hora según el mes */
						if (mes>3 && mes<11) {
							InthoraSolSale+=1;
							solSale = InthoraSolSale + solSale.substring(solSale.indexOf(":"),solSale.length());
						}
						
						Infolluvia.datosPrediccion.setSolSale(solSale + " AM ");
						
						// "Sunset:" must appear later on the same line as "Sunrise:". Otherwise
						// indexOf returns -1 and substring throws, which propagates because only
						// IOException is caught here.
						text = text.substring(text.indexOf("Sunset:"));
						solPone = text.substring(7, text.indexOf("pm")); 
						posicion = solPone.indexOf(":");			
						String horaSolPone = solPone.substring(0, posicion);
						InthoraSolPone = Integer.valueOf(horaSolPone.replaceAll(" ", "")).intValue();						
						
						/* Sumamos una hora según el mes */
						if (mes>3 && mes<11) {
							InthoraSolPone+=1;
							solPone = InthoraSolPone + solPone.substring(solPone.indexOf(":"),solPone.length());
						}		
						
						Infolluvia.datosPrediccion.setSolPone(solPone + " PM ");
						encontrado = true;
					}					
				} 
				else
				{
					Infolluvia.datosPrediccion.setSolSale("--");
					Infolluvia.datosPrediccion.setSolPone("--");
					encontrado = true;
				}
			}	
			s.close();
			return true;
		}catch (IOException e) 
		{			
			e.printStackTrace();
			throw new Exception();
		}
	}		
	
	/**
	 * Requests the elevation for one coordinate pair and stores it in whole metres with " m."
	 * appended. Negative elevations are stored as "0 m.", and an empty value is stored as "--".
	 * The stream is left in s, and the task's onPostExecute or onCancelled closes it.
	 */
	private static boolean getAltitud(String latitud, String longitud, MiTareaAsincronaDialog tarea) throws Exception
	{	
		s = new InputStream(){
		@Override
		public int read() throws IOException 
		{
		return 0;
		}
		};
		URLConnection cnn;
		
		try {			
			URL url = new URL(URL_ALTITUD + latitud + "," + longitud);			
			cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(s);
			Element docElemento = doc.getDocumentElement();	
			NodeList altitudNodeLis = docElemento.getElementsByTagName( "elevation" );
			Node altitudNode = altitudNodeLis.item(0);
			NodeList altitudNodeList2 = altitudNode.getChildNodes();
			Node textoANode = altitudNodeList2.item( 0 );
			String altitud = textoANode.getNodeValue();
			
			if (altitud != null && altitud.startsWith("-")) {
				Infolluvia.datosPrediccion.setAltitud("0 m.");
			} else if (altitud != null && !altitud.equals("")){
			//Eliminamos los decimales
			Infolluvia.datosPrediccion.setAltitud(altitud.substring(0, altitud.indexOf(".")) + " m.");
			} else {
				Infolluvia.datosPrediccion.setAltitud("--");
			}
			return true;
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new Exception();
		}
	}		
	
	/**
	 * Reverse-geocodes the coordinates and stores the postal code of the first result whose first
	 * type is postal_code. If no such component is found, the code in datosPrediccion is left
	 * unchanged.
	 */
	private static void getCP(String latitud, String longitud, MiTareaAsincronaDialog tarea) throws Exception
	{
		URL url;
		URLConnection cnn;
		int h = 0;
		int i = 0;
		String tipo;
		Node resultado;
		Element elementoResultado;
		boolean seguir = true;		

		try
		{			
			String web = URL_LOCALIZACION + latitud + "," + longitud;			
			url = new URL(web);
			cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(s);				
			Element docElemento = doc.getDocumentElement();				
			NodeList listaResultados = docElemento.getElementsByTagName( "result" );	
			
			/* Sin resultados se considera un error */
			if (listaResultados.getLength() == 0) {
				throw new Exception();
			}
			
			for (h=0; listaResultados.getLength()>h && seguir && !tarea.isCancelled(); h++)
			{
				resultado = listaResultados.item(h);
				// Nodes returned by getElementsByTagName are always elements, so this cast holds
				// and the name test below always passes.
				elementoResultado = (Element)resultado;
				if (elementoResultado.getNodeName().equalsIgnoreCase("result"))
				{
					// getTagValue reads only the first "type" descendant in document order, so a
					// result is matched by its first type alone.
					tipo = getTagValue("type", elementoResultado);
					if (tipo.equalsIgnoreCase("postal_code"))
					{
						NodeList listaComponentes = resultado.getChildNodes();
						for ( i=0 ; listaComponentes.getLength()>i && seguir && !tarea.isCancelled(); i++)
						{
							Node componente = listaComponentes.item(i);
							if (componente.getNodeType() == Node.ELEMENT_NODE)
							{									
								Element elemento = (Element)componente;
								if (elemento.getNodeName().equalsIgnoreCase("address_component"))
								{
									tipo = getTagValue("type", elemento);								
									if (tipo.equalsIgnoreCase("postal_code"))
									{
										Infolluvia.datosPrediccion.setCp(getTagValue("long_name", elemento));
										seguir = false;
									}
								}	
							}
						}
					}
				}						
			}			
			s.close();
			return;
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (IOException e) {
			throw new Exception();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new Exception();
		}
	}	
	
	/**
	 * Forward-geocodes the place name restricted to ",ES" and stores the lat and lng of the first
	 * result whose first type is political, locality, establishment or point_of_interest. The
	 * place name is stored before the request, so it stays set even when the lookup then fails.
	 * The one-argument URLEncoder.encode uses the platform default charset.
	 */
	private static void getCoordenadas(String localidad, MiTareaAsincronaDialog tarea) throws Exception
	{
		URL url;
		URLConnection cnn;
		int h = 0;
		int i = 0;
		String tipo;
		Node resultado;
		Element elementoResultado;
		boolean seguir = true;
		
		try
		{			
			String web = URL_COORDENADAS + URLEncoder.encode(localidad) + ",ES";
			Infolluvia.datosPrediccion.setLocalidad(localidad);
			url = new URL(web);
			cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(s);				
			Element docElemento = doc.getDocumentElement();				
			NodeList listaResultados = docElemento.getElementsByTagName( "result" );							
			for (h=0 ; listaResultados.getLength()>h && seguir && !tarea.isCancelled(); h++)
			{
				resultado = listaResultados.item(h);
				elementoResultado = (Element)resultado;
				if (elementoResultado.getNodeName().equalsIgnoreCase("result"))
				{
					tipo = getTagValue("type", elementoResultado);
					if (tipo.equalsIgnoreCase("political") || tipo.equalsIgnoreCase("locality") || tipo.equalsIgnoreCase("establishment") || tipo.equalsIgnoreCase("point_of_interest"))
					{
						NodeList listaComponentes = resultado.getChildNodes();
						for ( i=0 ; listaComponentes.getLength()>i && seguir && !tarea.isCancelled(); i++)
						{
							Node componente = listaComponentes.item(i);
							if (componente.getNodeType() == Node.ELEMENT_NODE)
							{									
								Element elemento = (Element)componente;
								if (elemento.getNodeName().equalsIgnoreCase("geometry") && localidad != null)
								{
									// Takes the first lat and lng descendants of the geometry
									// element. Matching stops after the first geometry found.
									Infolluvia.datosPrediccion.setLatitud(getTagValue("lat", elemento));
									Infolluvia.datosPrediccion.setLongitud(getTagValue("lng", elemento));
									seguir = false;
								}	
							}
						}
					}
				}						
			}			
			s.close();
			return;
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new Exception();
		}
	}
	
	/**
	 * Reverse-geocodes the coordinates and stores as the locality the long_name of the first
	 * address component whose first type is political or locality, inside the first result of an
	 * accepted type. If nothing matches, the locality is not written, which the
	 * "configuracionLocalidad" branch detects because it set it to null beforehand.
	 */
	private static void getLocalidad(String latitud, String longitud, MiTareaAsincronaDialog tarea) throws Exception
	{
		URL url;
		URLConnection cnn;
		int h = 0;
		int i = 0;
		String tipo;
		Node resultado;
		Element elementoResultado;
		boolean seguir = true;

		try
		{			
			String web = URL_LOCALIZACION + latitud + "," + longitud;			
			url = new URL(web);
			cnn = url.openConnection();
			cnn.setConnectTimeout(10000);
			s = cnn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(s);				
			Element docElemento = doc.getDocumentElement();				
			NodeList listaResultados = docElemento.getElementsByTagName( "result" );	
			for (h=0 ; listaResultados.getLength()>h && seguir && !tarea.isCancelled(); h++)
			{
				resultado = listaResultados.item(h);
				elementoResultado = (Element)resultado;
				if (elementoResultado.getNodeName().equalsIgnoreCase("result"))
				{
					tipo = getTagValue("type", elementoResultado);
					if (tipo.equalsIgnoreCase("political") || tipo.equalsIgnoreCase("locality") || tipo.equalsIgnoreCase("establishment") || tipo.equalsIgnoreCase("point_of_interest"))
					{
						NodeList listaComponentes = resultado.getChildNodes();
						for ( i=0 ; listaComponentes.getLength()>i && seguir && !tarea.isCancelled(); i++)
						{
							Node componente = listaComponentes.item(i);
							if (componente.getNodeType() == Node.ELEMENT_NODE)
							{									
								Element elemento = (Element)componente;
								if (elemento.getNodeName().equalsIgnoreCase("address_component"))
								{
									tipo = getTagValue("type", elemento);								
									if (tipo.equalsIgnoreCase("political") || tipo.equalsIgnoreCase("locality"))
									{
										Infolluvia.datosPrediccion.setLocalidad(getTagValue("long_name", elemento));
										seguir = false;
									}
								}	
							}
						}
					}
				}						
			}			
			s.close();
			return;
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new Exception();
		}		
	}
	
	/**
	 * Returns the value of the first child node of the first descendant named tag. A missing tag,
	 * or an element with no children, throws NullPointerException. A first child that is an
	 * element rather than text returns null.
	 */
	public static String getTagValue(String tag, Element elemento)
	{
		Node valorNode;
		NodeList lista = elemento.getElementsByTagName(tag).item(0).getChildNodes();
		valorNode = lista.item(0);
		return valorNode.getNodeValue();
	}
	
	/**
	 * Returns true when a connection to a fixed host yields an input stream; any exception gives
	 * false. The opened stream is kept in s, so the lifecycle callbacks can close it.
	 */
	private static boolean comprobarConexion() 
	{		
		boolean conexion = false;
		URL url;
		try
		{
		  url = new URL("http://www.google.es");
		  URLConnection cnn = null;
		  
		  cnn = url.openConnection();				  
		  s = cnn.getInputStream();
		  conexion = true;
		}
		 catch (Exception e) {	
		}
		return conexion;
	}
	
	/**
	 * Looks up the municipality codes for the current postal code in the raw table, then fetches
	 * the forecast with the first code that succeeds. It does nothing when the locality or the
	 * postal code is null, and an empty postal code simply matches no table line.
	 */
	private static void obtenerPrevision(MiTareaAsincronaDialog tarea) throws Exception{
		BufferedReader entrada;
		String texto;
		boolean finLectura;
		boolean correcta;
		boolean encontrado;
		int i;
		ArrayList<String> correspondenciasCP = null;		
		try {
			if (Infolluvia.datosPrediccion.getLocalidad() != null && Infolluvia.datosPrediccion.getCp() != null)
			{
				// The table is read as ISO-8859-1 lines of the form "postalcode|municipalitycode".
				// A line without "|" makes substring throw.
				entrada = new BufferedReader(new InputStreamReader(codigospostales, "ISO-8859-1"));
				texto = "";
				correspondenciasCP = new ArrayList<String>();
				finLectura = false;
				encontrado = false;
				
				while ((texto = entrada.readLine()) != null && !finLectura && !tarea.isCancelled())
				{
					// The table must be grouped by postal code. Matching lines are collected, and
					// reading stops at the first non-matching line after a match. With cp A and
					// lines "A|1", "A|2", "B|3", the list is ["1","2"] and the "B" line ends the
					// read.
					if (texto.substring(0, texto.indexOf("|")).equalsIgnoreCase(Infolluvia.datosPrediccion.getCp()))
					{													
						correspondenciasCP.add(texto.substring(texto.indexOf("|")+1));
						encontrado = true;
					}
					else if (encontrado)
						finLectura = true;
				}
				// Closing the reader also closes codigospostales, so the table can be read only
				// once per opening.
				entrada.close();
				correcta = false;
				i=0;
				// Si falla un código se prueba el siguiente; si fallan todos, falla la consulta
				while (!correcta && correspondenciasCP.size() > i)
				{
					try {
						correcta = getPrevisionCorta(correspondenciasCP.get(i),tarea);
					} catch (Exception e) {
						if (i == correspondenciasCP.size() - 1)
							throw e;
					}
					i++;
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}		
		
	}	
	
	@Override
	protected void onStop() 
	{				
		// Closes whatever connection stream a fetch method last left in s. Close failures are only
		// logged, and the finally block makes sure super.onStop still runs.
		try {
			s.close();
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally {
			super.onStop();			
		}		
	}
		
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Consumes every touch on the activity without acting on it, so taps behind the dialog do
		// nothing.
		return true;		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Cancels the task with interruption before finishing, so the background loops see
		// isCancelled() and stop. The result is RESULT_CANCELED.
		tarea.cancel(true);
		pDialog.dismiss();
		Intent resultado = new Intent();
		ConsultarServicios.this.setResult(RESULT_CANCELED, resultado);
    	ConsultarServicios.this.finish();
	}
	
	/**
	 * Reads a comma-separated observation table, skipping lines until one containing "ºC", and
	 * treats every later line as a data row. Rows of 12 or 13 tokens are daily summaries with a
	 * mean temperature. Rows of 8 or 9 tokens are current data with a "datos hasta" field and
	 * always go to listaDatosHoy. Other rows are ignored. Lists are only appended to here. It
	 * returns false on any exception, and its local stream is closed in finally.
	 */
	public static boolean getDatosObservacion(String web, MiTareaAsincronaDialog tarea)
	{
		boolean encontrado;
		boolean empezar;
		URL url;
		BufferedReader bufferedReader;
		String text;
		InputStream entrada = null;
		DatosObservacion datos;
		
		StringTokenizer token;
		String estaciontemp;
		try {					
			url = new URL(web);
			URLConnection cnn = url.openConnection();
			entrada = cnn.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(entrada, "ISO-8859-1"));
			encontrado = false;
			empezar = false;
			while (!encontrado && !tarea.isCancelled())
			{				
				text = bufferedReader.readLine();
				if (text != null)
				{							
					if (empezar){
						// StringTokenizer skips empty fields, so a row with an empty column has
						// one token fewer and may fall outside the accepted counts.
						token = new StringTokenizer(text,",");
						
						if (token.countTokens() == 12 || token.countTokens() == 13)
						{
							datos = new DatosObservacion();
							
								
							// The extra token means the quoted station name contained a comma.
							// "\"Name, X\"" splits into "\"Name" and " X\"", which are joined with
							// "," and stripped of quotes to give "Name, X".
							if (token.countTokens() == 12){
								datos.setEstacion(token.nextToken().replaceAll("\"", ""));
							} else {  //La estación está separada por comas y viene en dos campos
								estaciontemp = token.nextToken();
								datos.setEstacion((estaciontemp + "," + token.nextToken()).replaceAll("\"", ""));
							}
								
							datos.setProvincia(token.nextToken().replaceAll("\"", ""));
							datos.setTmax(token.nextToken().replaceAll("\"", ""));
							datos.setTmin(token.nextToken().replaceAll("\"", ""));
							datos.setTmed(token.nextToken().replaceAll("\"", ""));
							datos.setRacha(token.nextToken().replaceAll("\"", ""));
							datos.setVelmax(token.nextToken().replaceAll("\"", ""));
							datos.setPrecipitacion(token.nextToken().replaceAll("\"", ""));
							// Summary rows go to the list chosen by exact comparison of the whole
							// address. A summary address not listed here has its rows parsed and
							// then discarded.
							if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d07"))
								FiltroDatosObservacionActivity.listaDatosAyer.add(datos);    	
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d06"))
								FiltroDatosObservacionActivity.listaDatosAntesdeAyer.add(datos);  
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d05"))
								FiltroDatosObservacionActivity.listaDatosHace2.add(datos);
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d04"))
								FiltroDatosObservacionActivity.listaDatosHace3.add(datos);
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d03"))
								FiltroDatosObservacionActivity.listaDatosHace4.add(datos);
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d02"))
								FiltroDatosObservacionActivity.listaDatosHace5.add(datos);
							else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d01"))
								FiltroDatosObservacionActivity.listaDatosHace6.add(datos);
						}
						else if (token.countTokens() == 8 || token.countTokens() == 9)
						{
							datos = new DatosObservacion();
							
							
							if (token.countTokens() == 8){
								datos.setEstacion(token.nextToken().replaceAll("\"", ""));
							} else {  //La estación está separada por comas y viene en dos campos
								estaciontemp = token.nextToken();
								datos.setEstacion((estaciontemp + "," + token.nextToken()).replaceAll("\"", ""));
							}
							
							datos.setProvincia(token.nextToken().replaceAll("\"", ""));
							datos.setTmax(token.nextToken().replaceAll("\"", ""));
							datos.setTmin(token.nextToken().replaceAll("\"", ""));
							datos.setRacha(token.nextToken().replaceAll("\"", ""));
							datos.setVelmax(token.nextToken().replaceAll("\"", ""));
							datos.setPrecipitacion(token.nextToken().replaceAll("\"", ""));							
							datos.setDatoshasta(token.nextToken().replaceAll("\"", ""));
							FiltroDatosObservacionActivity.listaDatosHoy.add(datos);
						}
					}
					else if (text.contains("ºC"))
					{
						// The header line itself is not parsed; data begins on the next line.
						empezar = true;
						continue;
					}
				} 
				else
				{
					encontrado = true;
				}
			}
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try {
				if (entrada != null)
					entrada.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static, so it holds no implicit reference to the activity. It reaches the activity only
	 * through the weak reference, which lets a finished activity be collected while the task is
	 * still running.
	 */
	static class MiTareaAsincronaDialog extends AsyncTask <Void, Integer, Boolean>
	{
	    WeakReference<ConsultarServicios> context;	 
	    
	    public MiTareaAsincronaDialog(ConsultarServicios activity)
		{
			context = new WeakReference<ConsultarServicios>(activity);
		}
	    
		/**
		 * Dispatches on procedencia, reports progress as a percentage, and returns true only if
		 * the chosen branch completes without an exception and the task was not cancelled. Any
		 * exception, including the ones thrown on purpose after a cancellation check, turns into
		 * false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) 
		{		
			int i;
	        boolean correcto;    
	        double porcentaje;
	        String localizacionAutomatica;
	        String cpAemet;
	        String localizacion;	        
	        ArrayList<Bitmap> mapasRadar;
	      	      
			try {        		
				/* Parámetros de configuración del usuario */
				localizacionAutomatica = settings.getString("localizacionAutomatica", "N");
	    		cpAemet = settings.getString("cpAemet", ""); 
	    		localizacion = settings.getString("localizacion", ""); 	    		
	    		mapasRadar = new ArrayList<Bitmap>();
				
				/*Activity de búsqueda en configuración */    		
	    		if (procedencia.equalsIgnoreCase("configuracionLocalidad")) {
	    			publishProgress(50);
	    			// The latitude and longitude must already be in datosPrediccion. The locality
	    			// is cleared first, so a lookup that finds nothing is detected by the null
	    			// check below rather than passing with an older value.
	    			Infolluvia.datosPrediccion.setLocalidad(null);
	    			getLocalidad(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);	    			
	    			if (Infolluvia.datosPrediccion.getLocalidad() == null || Infolluvia.datosPrediccion.getLocalidad().equals("")) {
	    				throw new Exception();
	    			} else {
	    				publishProgress(100);	    				
	    			} 	    		
	    		} else if (procedencia.equalsIgnoreCase("configuracion")) {
	    			
	    			publishProgress(33);
					// Order matters: the coordinates come from the municipality name, the postal
					// code from those coordinates, and the forecast from the postal code. The
					// sunrise times and altitude then use the same coordinates. Clearing the code
					// first means that a failed postal lookup leaves "", which matches no table
					// line.
					Infolluvia.datosPrediccion.setCp("");
					getCoordenadas(municipio, this);
					if (isCancelled())
						throw new Exception();						
					publishProgress(50);						
					getCP(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
					if (isCancelled())
						throw new Exception();											
					obtenerPrevision(this);
					if (isCancelled())
						throw new Exception();
					publishProgress(70);					
					getSolSale(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
					if (isCancelled())
						throw new Exception();
					publishProgress(85);
					getAltitud(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
					if (isCancelled())
						throw new Exception();																																
		    		publishProgress(100);    			
	    		} else if (procedencia.equalsIgnoreCase("prediccion")) {
	    			// With automatic location, the stored coordinates give the postal code and
	    			// then the forecast. With a saved locality and code, the forecast is fetched
	    			// directly for that code. Otherwise no forecast is fetched, but sunrise times
	    			// and altitude are still requested.
	    			if (localizacionAutomatica.equalsIgnoreCase("S")) {
	    				publishProgress(33);
	    				getCP(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
						if (isCancelled())
							throw new Exception();						
						publishProgress(66);						
						obtenerPrevision(this);							    				
	    			} else if (!localizacion.equals("") && !cpAemet.equals("")){
	    				publishProgress(50);
	    				Infolluvia.datosPrediccion.setLocalidad(localizacion);
	    				getPrevisionCorta(cpAemet, this);
	    			}	    			
	    			if (isCancelled())
						throw new Exception();												
					publishProgress(80);					
					getSolSale(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
					if (isCancelled())
						throw new Exception();
					publishProgress(90);
					getAltitud(Infolluvia.datosPrediccion.getLatitud(),Infolluvia.datosPrediccion.getLongitud(), this);
					if (isCancelled())
						throw new Exception();																																
		    		publishProgress(100);		    			
		    	} else if (procedencia.equalsIgnoreCase("inicio")) {		    		
		    		publishProgress(33);
		    		// Radar addresses are fetched only when none are cached. When a cached list
		    		// exists, the branch just reports 100, and the image is not reloaded.
		    		if (Infolluvia.radar.getUrlsRadar() == null)
					{											    		
			    		Infolluvia.radar.setUrlRadar(getUrlsRadar(this));						    		
				   		if (isCancelled())
				   			throw new Exception();
				   		publishProgress(66);				   	
						if (Infolluvia.radar.getUrlsRadar().size() == 24) 
						{
							// Only exactly 24 addresses count as a full set, and then the last one
							// (index 23) is downloaded. Any other count shows the fallback image.
							UltimaImagenActivity.imagen = Comun.capturarImagenWeb(Infolluvia.radar.getUrlsRadar().get(23));
							mapasRadar.add(UltimaImagenActivity.imagen);							
						} 
						else 
						{										
							UltimaImagenActivity.imagen = nodisp;
						}
					}	
					publishProgress(100);
			    } else if (procedencia.equalsIgnoreCase("animacion")) {		            		
			    	if (Infolluvia.radar.getUrlsRadar() == null)
					{		            		
			    		Infolluvia.radar.setUrlRadar(getUrlsRadar(this));
				   		if (isCancelled())
				   			throw new Exception();					   		
					}						
					publishProgress(2);	
					// An animation needs the full set, so fewer than 24 addresses fail the task.
					if (Infolluvia.radar.getUrlsRadar().size() < 24) 
					{
						throw new Exception();
					} 
					else
					{
						mapasRadar.clear();						
						for (i=0; i<Infolluvia.radar.getUrlsRadar().size(); i++) 
						{
							UltimaImagenActivity.imagen = Comun.capturarImagenWeb(Infolluvia.radar.getUrlsRadar().get(i));
							mapasRadar.add(UltimaImagenActivity.imagen);
							//Progreso calculado sobre 24 imágenes
							porcentaje = (100*(i+1))/24;
							publishProgress((int) porcentaje);
							if (isCancelled()) 
							{
								break;
							}									
						}
						if (isCancelled()) 
						{
							throw new Exception();
						} 
						else 
						{											
							Infolluvia.radar.setMapasRadar(mapasRadar);
						}							
					}
				} else if (procedencia.equalsIgnoreCase("animacionContaminacion")) {	            		
					publishProgress(2);						
					// Setting an empty list first means a failed fetch leaves an empty list rather
					// than the previous addresses.
					Infolluvia.radar.setUrlsContaminacion(new ArrayList<String>());						
					Infolluvia.radar.setUrlsContaminacion(ConsultarServicios.getUrlsContaminacion(this, param));
					if (isCancelled())
						throw new Exception();	
					mapasRadar.clear();
					if (Infolluvia.radar.getUrlsContaminacion() != null)
					{
						for (i=0; i<Infolluvia.radar.getUrlsContaminacion().size(); i++) 
						{
							UltimaImagenActivity.imagen = Comun.capturarImagenWeb(Infolluvia.radar.getUrlsContaminacion().get(i));
							mapasRadar.add(UltimaImagenActivity.imagen);
							// Progress is measured over the actual count. With 31 addresses, the
							// first image reports 100/31 = 3.
							porcentaje = (100*(i+1))/Infolluvia.radar.getUrlsContaminacion().size();
							publishProgress((int) porcentaje);
							if (isCancelled())
								break;									
						}
						if (isCancelled())
							throw new Exception();
					}
					Infolluvia.radar.setMapasRadar(mapasRadar);						
		    	} else if (procedencia.equalsIgnoreCase("animacionSatelites")) {	            		
					publishProgress(2);						
					Infolluvia.radar.setUrlsSatelite(new ArrayList<String>());						
					Infolluvia.radar.setUrlsSatelite(ConsultarServicios.getUrlsSatelite(this, param));
					if (isCancelled())
						throw new Exception();	
					mapasRadar.clear();
					if (Infolluvia.radar.getUrlsSatelite() != null)
					{
						for (i=0; i<Infolluvia.radar.getUrlsSatelite().size(); i++) 
						{
							UltimaImagenActivity.imagen = Comun.capturarImagenWeb(Infolluvia.radar.getUrlsSatelite().get(i));
							mapasRadar.add(UltimaImagenActivity.imagen);
							porcentaje = (100*(i+1))/Infolluvia.radar.getUrlsSatelite().size();
							publishProgress((int) porcentaje);
							if (isCancelled())
								break;									
						}
						if (isCancelled())
							throw new Exception();												
					}
					Infolluvia.radar.setMapasRadar(mapasRadar);	    			                						
		    	} else if (procedencia.equalsIgnoreCase("animacionRegionales")) {	            		
		    		publishProgress(2);
					// Progress here is computed over 24 whatever the list size, so a shorter list
					// ends below 100.
					Infolluvia.radar.setUrlRadarRegionales(new ArrayList<String>());						
					Infolluvia.radar.setUrlRadarRegionales(getUrlsRadarRegionales(provincia, this));	
					if (isCancelled())
						throw new Exception();
					mapasRadar.clear();
					if (Infolluvia.radar.getUrlsRadarRegionales() != null)
					{
						for (i=0; i<Infolluvia.radar.getUrlsRadarRegionales().size(); i++) 
						{
							UltimaImagenActivity.imagen = Comun.capturarImagenWeb(Infolluvia.radar.getUrlsRadarRegionales().get(i));
							mapasRadar.add(UltimaImagenActivity.imagen);	
							//Progreso calculado sobre 24 imágenes
							porcentaje = (100*(i+1))/24;
							publishProgress((int) porcentaje);
							if (isCancelled())
								break;
						}
						if (isCancelled())
							throw new Exception();	
					}
					Infolluvia.radar.setMapasRadar(mapasRadar);	
				} else if (procedencia.equalsIgnoreCase("observacion")) {		    		
		    		publishProgress(33);
					if (!getDatosObservacion(web, this))
						throw new Exception();
					if (isCancelled())
						throw new Exception();	    							    		
		    		publishProgress(66);
		    		// The list that was just filled is sorted by the selected field and province.
		    		// Today's data is recognised by address prefix, while the daily summaries need
		    		// an exact address match.
		    		if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d07"))
					{
		    			Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosAyer);			    			
					} 
					else if (web.contains("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumen-")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHoy);
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d06")) 
					{
										
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosAntesdeAyer);
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d05")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHace2);							
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d04")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHace3);							
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d03")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHace4);							
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d02")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHace5);							
					} 
					else if (web.equalsIgnoreCase("http://www.aemet.es/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv?k=&datos=det&w=2&f=&x=d01")) 
					{
						Comun.ordenarListado(dato, provincia, FiltroDatosObservacionActivity.listaDatosHace6);							
					}
					publishProgress(100);	            		
				} else if (procedencia.equalsIgnoreCase("cuentalo")) {
					String textoAEnviar;
					String nombreAEnviar;
					String provinciaAEnviar;
					long tiempo;
					publishProgress(50);
					try {
						Date ahora = new Date();
						// All three values are encoded as ISO-8859-1 for the query string. A null
						// text, name or province makes URLEncoder.encode throw, and the task
						// reports failure.
						textoAEnviar = URLEncoder.encode(texto,"ISO-8859-1");
						nombreAEnviar = URLEncoder.encode(nombre,"ISO-8859-1");
						provinciaAEnviar = URLEncoder.encode(provincia,"ISO-8859-1");
						tiempo = ahora.getTime();
						Comun
						.invocarServicio(URL_WERSERVICES_CUENTALO
						+ "?texto=" + textoAEnviar + "&nombre=" + nombreAEnviar
						+ "&provincia=" + provinciaAEnviar
						+ "&tiempo=" + tiempo);
					} catch (Exception e) {
						e.printStackTrace();					
						throw e;
					} 				
					publishProgress(100);
				}
				
				// A cancellation that no step turned into an exception still yields false here.
				if (isCancelled())
		    	{
		    		correcto = false;
		    	} 
		    	else
		    	{		    	
		    		correcto = true;
		    	} 		
			} catch (Exception e) {
				correcto = false;
			} 			
			return correcto;
		}

		@Override
		protected void onProgressUpdate(Integer... values){
		    // Runs on the UI thread. Only the first value of each publishProgress call is used.
		    int progreso = values[0].intValue();

		    pDialog.setProgress(progreso);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. Any cancel of the dialog also cancels
			// the task, so the two stay in step.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					//Si el usuario cancela el progress dialog, cancelamos también la tarea asíncrona.
					MiTareaAsincronaDialog.this.cancel(true);					
				}
			});
		    //Con esto ponemos el progreso a 0
		    pDialog.setProgress(0);
		    //Mostramos el progress dialog
		    pDialog.show();	
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Releases the last stream a fetch method left open. Failures are only logged, so
				// the result handling below always runs.
				s.close();
			} catch (Exception e) 
			{
				e.printStackTrace();
			} 
	    	
			ConsultarServicios activity = context.get();	    	
	    	// If the activity was collected or is already finishing, no result is set and nothing
	    	// else happens.
	    	if(activity != null && !activity.isFinishing()) 
	    	{
	    		//Si la lista de datos de observación queda vacía devolvemos RESULT_FIRST_USER
	    		if (procedencia.equalsIgnoreCase("observacion") && result &&  (DatosObservacionActivity.listaDatosAux == null || DatosObservacionActivity.listaDatosAux.size() == 0))
				{	    			    				
	    			Intent resultado = new Intent();
	    			activity.setResult(RESULT_FIRST_USER, resultado);
		            activity.finish();	
				}
	    		else
	    		{
	    			if (result)
	    			{    			
		    			try {
		    				pDialog.dismiss();
		        		} catch (Exception e) {
		        			//Por si el diálogo lanza una excepción al cerrarse
		        		}        		
		    			this.cancel(true);
		    			Intent resultado = new Intent();
		    			activity.setResult(RESULT_OK, resultado);
		            	activity.finish();
		    		}
		    		else
		    		{
		    			// On failure the dialog is not dismissed here; the activity finishes with
		    			// RESULT_CANCELED.
		    			Intent resultado = new Intent();
		    			activity.setResult(RESULT_CANCELED, resultado);
		            	activity.finish();    			
		    		}
	    		}	    		    		
	    	}
		}	
		
	    @Override
	    protected void onCancelled() {
	    	try {
				s.close();
			} catch (Exception e) 
			{
				e.printStackTrace();
			} finally {
				ConsultarServicios activity = context.get();
				if (activity != null)
		    	{
		    		Intent resultado = new Intent();
			    	activity.setResult(RESULT_CANCELED, resultado);
		            activity.finish();
		    	}				
			}			
	    }   
	    
	    /**
	     * AsyncTask has no back-press callback, so this runs only when called explicitly. It
	     * dismisses the shared dialog and sets no result.
	     */
	    public void onBackPressed() 
		{
			pDialog.dismiss();
			Intent resultado = new Intent();
		}
	}	
}
