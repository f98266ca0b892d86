/*
 * Fetches web pages and images over HTTP and holds small shared helpers. A region name or postal
 * code picks a radar page; encuentraTextos scans that page's HTML line by line for an image path,
 * which capturarImagenWeb then downloads as a Bitmap. ordenarListado filters observation records
 * by quantity and province into the static list DatosObservacionActivity.listaDatosAux, then sorts
 * it. The remaining helpers return a promotional link, image name and caption by language and
 * index, read a whole page as lines, split a date into weekday name, day, month and year, and
 * strip accents. Comun holds no state of its own.
 */
package mpds.infolluvia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class Comun {

	/**
	 * Maps a region name to a two-letter code, appends it to the radar page address and scrapes
	 * that page for the radar image path. A name not in the list is appended unchanged. Returns ""
	 * when the fetch or scan fails.
	 */
	public static String getUrlRadar(String zona)
	{
		// The comparison ignores case but not accents, so "Malaga" without the accent matches
		// nothing and goes into the address as it stands.
		if (zona.equalsIgnoreCase("A Coruña"))
			zona = "co";
		else if (zona.equalsIgnoreCase("Almería"))
			zona = "am";
		else if (zona.equalsIgnoreCase("Asturias"))
			zona = "sa";
		else if (zona.equalsIgnoreCase("Barcelona"))
			zona = "ba";
		else if (zona.equalsIgnoreCase("Cáceres"))
			zona = "cc";
		else if (zona.equalsIgnoreCase("Mallorca"))
			zona = "pm";
		else if (zona.equalsIgnoreCase("Las Palmas"))
			zona = "ca";
		else if (zona.equalsIgnoreCase("Madrid"))
			zona = "ma";
		else if (zona.equalsIgnoreCase("Málaga"))
			zona = "ml";
		else if (zona.equalsIgnoreCase("Murcia"))
			zona = "mu";
		else if (zona.equalsIgnoreCase("Palencia"))
			zona = "vd";
		else if (zona.equalsIgnoreCase("Sevilla"))
			zona = "se";
		else if (zona.equalsIgnoreCase("Valencia"))
			zona = "va";
		else if (zona.equalsIgnoreCase("Vizcaya"))
			zona = "ss";
		else if (zona.equalsIgnoreCase("Zaragoza"))
			zona = "za";
		// Stays "" if encuentraTextos throws, because the exception is only printed, so callers
		// must check for an empty result before passing it to capturarImagenWeb.
		String textosResultado = "";
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		try {
	       		// One spec: find the first line containing "imagen23". Because numRenglones is 2,
	       		// the value is cut from the following line, unless the matching line is over 1000
	       		// characters. It starts 5 characters after the first "src" and ends just after the
	       		// first "gif".
	       		ObjetoBusqueda objBusqueda = new ObjetoBusqueda();
	       		objBusqueda.setTexto("imagen23");
	       		objBusqueda.setPosIni(5);
	       		objBusqueda.setTextoInicio("src");
				objBusqueda.setTextoFin("gif");
	       		objBusqueda.setNumRenglones(2);
	       		objsBusqueda.add(objBusqueda);			
	       		textosResultado = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/observacion/radar?w=1&p=r8" + zona);
	
		} catch (Exception ex) {
		    ex.printStackTrace();
	    }
	   return textosResultado;
	}
	
	/**
	 * Same scrape as getUrlRadar, but the region code comes from the leading digits of a postal
	 * code.
	 */
	public static String getUrlRadarCP(String cp)
	{
		String zona = "";
		// Groups are tested in order and the first hit wins; e.g. "28001" starts with "28" and
		// gives "ma". A prefix found in no group leaves zona empty, so the address ends in "r8"
		// with no code.
		if (cp.startsWith("15") || cp.startsWith("27") ||cp.startsWith("32") ||cp.startsWith("36"))
			zona = "co";
		else if (cp.startsWith("04") || cp.startsWith("18") ||cp.startsWith("23"))
			zona = "am";
		else if (cp.startsWith("24") || cp.startsWith("33"))
			zona = "sa";
		else if (cp.startsWith("08") || cp.startsWith("17") ||cp.startsWith("25") ||cp.startsWith("43"))
			zona = "ba";
		else if (cp.startsWith("06") || cp.startsWith("10") ||cp.startsWith("37"))
			zona = "cc";
		else if (cp.startsWith("07"))
			zona = "pm";
		else if (cp.startsWith("35") || cp.startsWith("38"))
			zona = "ca";
		else if (cp.startsWith("05") || cp.startsWith("13") ||cp.startsWith("16") ||cp.startsWith("19") ||cp.startsWith("28")||cp.startsWith("40")||cp.startsWith("45"))
			zona = "ma";
		else if (cp.startsWith("11") || cp.startsWith("29"))
			zona = "ml";
		else if (cp.startsWith("02") || cp.startsWith("03") ||cp.startsWith("30"))
			zona = "mu";
		else if (cp.startsWith("09") || cp.startsWith("34") ||cp.startsWith("47") ||cp.startsWith("49"))
			zona = "vd";
		else if (cp.startsWith("14") || cp.startsWith("21") ||cp.startsWith("41"))
			zona = "se";
		else if (cp.startsWith("12") || cp.startsWith("46"))
			zona = "va";
		else if (cp.startsWith("01") || cp.startsWith("20") ||cp.startsWith("26")||cp.startsWith("31")||cp.startsWith("39")||cp.startsWith("48"))
			zona = "ss";
		else if (cp.startsWith("22") || cp.startsWith("42") ||cp.startsWith("44")||cp.startsWith("50"))
			zona = "za";
		
		String textosResultado = "";
		ArrayList<ObjetoBusqueda> objsBusqueda = new ArrayList<ObjetoBusqueda>();
		try {
	       		// Identical to getUrlRadar's spec, so both methods extract the same kind of value
	       		// from the same page layout.
	       		ObjetoBusqueda objBusqueda = new ObjetoBusqueda();
	       		objBusqueda.setTexto("imagen23");
	       		objBusqueda.setPosIni(5);
	       		objBusqueda.setTextoInicio("src");
				objBusqueda.setTextoFin("gif");
	       		objBusqueda.setNumRenglones(2);
	       		objsBusqueda.add(objBusqueda);			
	       		textosResultado = encuentraTextos(objsBusqueda, "http://www.aemet.es/es/eltiempo/observacion/radar?w=1&p=r8" + zona);
	
		} catch (Exception ex) {
		    ex.printStackTrace();
	    }
	   return textosResultado;
	}
	
	/**
	 * Replaces DatosObservacionActivity.listaDatosAux on every call. It keeps only records that
	 * have a value for the chosen quantity and whose province contains provincia; an empty
	 * provincia keeps every province. The input list is left unchanged. A dato that matches none
	 * of the six names leaves the list empty.
	 */
	public static void ordenarListado(String dato, String provincia, ArrayList<DatosObservacion> listaDatos)
	{
		DatosObservacionActivity.listaDatosAux = new ArrayList<DatosObservacion>();
		//eliminaremos todos aquellos que no tengan el dato
		for (int i=0;i<listaDatos.size();i++)
		{
			if (dato.equalsIgnoreCase("Precipitación"))
			{
				// Precipitation also drops values that are exactly "0.0". The test is textual, so
				// a value written as "0" is kept.
				if (!listaDatos.get(i).getPrecipitacion().equalsIgnoreCase("0.0") && !listaDatos.get(i).getPrecipitacion().equals("") && (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
 
			}
			else if (dato.equalsIgnoreCase("Temperatura Máxima"))
			{
				if (!listaDatos.get(i).getTmax().equals("")&& (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
			}
			else if (dato.equalsIgnoreCase("Temperatura Mínima"))
			{
				if (!listaDatos.get(i).getTmin().equals("")&& (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
			}
			else if (dato.equalsIgnoreCase("Temperatura Media"))
			{
				if (!listaDatos.get(i).getTmed().equals("")&& (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
			}
			else if (dato.equalsIgnoreCase("Racha máxima de viento"))
			{
				if (!listaDatos.get(i).getRacha().equals("")&& (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
			}
			else if (dato.equalsIgnoreCase("Velocidad del viento"))
			{
				if (!listaDatos.get(i).getVelmax().equals("")&& (listaDatos.get(i).getProvincia().contains(provincia) || provincia.equals("")))
					 DatosObservacionActivity.listaDatosAux.add(listaDatos.get(i));
			}
		}
		// Sorting comes after filtering, so ComparadorDato only compares records that have the
		// chosen value.
		Collections.sort(DatosObservacionActivity.listaDatosAux, new ComparadorDato(dato));
	}
	
	/**
	 * Reads the page once, top to bottom, so each search spec only sees lines after the previous
	 * spec's match. One value is collected per spec, but only the first is returned, so
	 * objsBusqueda must not be empty. Any failure while reading, or a page that ends before a
	 * value is found, is thrown as a plain Exception with the failure as its cause. The page's
	 * stream is closed either way.
	 */
	private static String encuentraTextos(ArrayList <ObjetoBusqueda> objsBusqueda, String web) throws Exception {
		
  	  	URL url;
  	  	String valor = "";
		URLConnection cnn;
		InputStream s = null;
		String text="";
  	  	ArrayList<String> textosResultado = new ArrayList<String>();
  	  	try{
  	  		url = new URL(web);
  	  		cnn = url.openConnection();
  	  		s= cnn.getInputStream();
  	  		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(s));
	    	String textoAnterior="";
	    	// The reader and textoAnterior carry over between specs, so spec i resumes at the line
	    	// after the previous spec's match.
	    	for (int i=0; i<objsBusqueda.size(); i++)
	    	{
	    		boolean encontrado = false;
	    		//buscaremos desde el principio hasta encontrar el texto
				while(!encontrado){
			    	// Each pass consumes one line. A null means the page ended before any line
			    	// matched, and that throws.
			    	text = bufferedReader.readLine();
			    	// la página ha terminado sin el texto buscado
			    	if (text == null)
			    		throw new Exception();
			    	//si existe y se ha encontrado el primer parametro o el anterior
					if  (text != null && (textoAnterior.equalsIgnoreCase(objsBusqueda.get(i).getTexto()) || text.contains(objsBusqueda.get(i).getTexto())))   	    {  

					     // A line over 1000 characters is cut to start at texto. The value then
					     // runs from textoInicio plus posIni through the end of the first
					     // textoFin; e.g. with posIni 5 and "src" at index 10 of the cut line, the
					     // value starts at index 15. This path leaves textoAnterior as it was.
					     if (text.length() > 1000)
					     {
					    	 text = text.substring(text.indexOf(objsBusqueda.get(i).getTexto()));
						     int posIni=text.indexOf(objsBusqueda.get(i).getTextoInicio())+objsBusqueda.get(i).getPosIni();
						     int posFin=text.indexOf(objsBusqueda.get(i).getTextoFin());
						     valor=text.substring(posIni,posFin+objsBusqueda.get(i).getTextoFin().length());
				       		 textosResultado.add(valor);  

				       		 //salimos, hemos encontrado el valor
				       		 encontrado = true;
					     }
					     else
					     {
					    	// numRenglones says where the value lies: 0 means at offsets relative
					    	// to texto in this line, 1 means at fixed indexes in this line, and
					    	// more means in a later line.
					    	int numRenglones=objsBusqueda.get(i).getNumRenglones();
				       		if (numRenglones == 0)
				       		{
				       			int posicion=text.indexOf(objsBusqueda.get(i).getTexto());
				       			// posIni and posFin count from where texto starts; e.g. texto at
				       			// index 20 with posIni 3 and posFin 8 gives the characters at 23
				       			// through 27.
				       			valor = text.substring(posicion+objsBusqueda.get(i).getPosIni(), posicion+objsBusqueda.get(i).getPosFin());
				       		 	textosResultado.add(valor);  
	    					    //salimos, hemos encontrado el valor
					       		encontrado = true;			 
					       		textoAnterior = objsBusqueda.get(i).getTexto(); 
			
				       		}
				       		else
				       		{
				       			if (numRenglones == 1)
				       			{
				       				// Here posIni and posFin are absolute indexes into the matched
				       				// line.
				       				valor = text.substring(objsBusqueda.get(i).getPosIni(), objsBusqueda.get(i).getPosFin());
				       				textosResultado.add(valor);  
				    				//salimos, hemos encontrado el valor
				    				encontrado = true;	
				    				textoAnterior = objsBusqueda.get(i).getTexto();
			
				       			}
				       			else
				       			{
					       			//leer otras líneas
					       			while(numRenglones > 1)
					       			{
								    	// Reads numRenglones-1 further lines and extracts only
								    	// from the last; e.g. numRenglones 3 reads two lines and
								    	// uses the second. A page that ends first throws.
								    	text = bufferedReader.readLine();
								    	
								    	if (text != null)
								    	{
								    		 numRenglones--;
								     										 
								    		 if (numRenglones == 1)
								    		 {
								    			// With a textoFin, the value is located by markers
								    			// and includes textoFin; without one, fixed
								    			// positions are used.
								    			if(objsBusqueda.get(i).getTextoFin()!=null && objsBusqueda.get(i).getTextoFin()!="")
								    			{
							    				   int posIni=text.indexOf(objsBusqueda.get(i).getTextoInicio())+objsBusqueda.get(i).getPosIni();
											       int posFin=text.indexOf(objsBusqueda.get(i).getTextoFin());
											       valor=text.substring(posIni,posFin+objsBusqueda.get(i).getTextoFin().length());
								
								    			}
								    			else
								    				valor = text.substring(objsBusqueda.get(i).getPosIni(), objsBusqueda.get(i).getPosFin());
								    		}
								    	}
								    	else
								    		throw new Exception();
					       			}
					  			
						       		//insertaremos el resultado
						       		textosResultado.add(valor);    		
						       		//salimos, hemos encontrado el valor
						       		encontrado = true;
						       		textoAnterior = objsBusqueda.get(i).getTexto();
						  		}
			
		
						     }
						}
	
				}  
    	  	  	
	    	}
	    	}
		} catch (Exception e)
		{
	       // Wraps every failure, including the end-of-page Exception and substring index errors,
	       // so callers see one type with the original as its cause.
	       throw new Exception(e);
		} finally {
			if (s != null)
				s.close();
		}
	    
	    return textosResultado.get(0);
	    
	}


	/**
	 * Downloads an image from a path on the radar page's host, such as a value returned by
	 * getUrlRadar, and decodes it. Returns null on any failure, including the 5-second connect
	 * timeout, and BitmapFactory also gives null for data it cannot decode.
	 */
	public static Bitmap capturarImagenWeb(String web)
	{
		try {
		    URL url = new URL("http://www.aemet.es" + web);
		    URLConnection conn = url.openConnection();
		    conn.setConnectTimeout(5000); 
		    conn.connect();
	
		    conn.getContentLength();
		    InputStream is = conn.getInputStream();
	
		    Bitmap bmp = BitmapFactory.decodeStream(is);
		    is.close();
		    return bmp;
		} catch (Exception ex) 
		{
		    ex.printStackTrace();
	    }
		return null;
	}

	/**
	 * All three obtener...Publi methods take the same inputs. With idioma "ES" in any case,
	 * idPubli runs 0 to 8; any other language allows 0 to 5. Any index outside that range returns
	 * "".
	 */
	public static String obtenerUrlPubli(String idioma, int idPubli)
	{
		String texto = "";
		if (idioma.equalsIgnoreCase("ES")){
			switch (idPubli) {
			case 0:
				texto = "market://details?id=mdps.buscaTR";
				break;
	        case 1:
				texto = "market://details?id=mdps.miscuentas";
				break;
	        case 2:
				texto = "market://details?id=mpds.infopolenes";
				break;
	        case 3:
				texto = "market://details?id=com.euriboranddolar";
				break;
	        case 4:
				texto = "market://details?id=mdps.lingowheel";
				break;
	        case 5:
				texto = "market://details?id=mdps.quedamos";
				break;
	        case 6:
				texto = "market://details?id=mdps.mytrip";
				break;
	        case 7:
			texto = "market://details?id=mdps.mywinesfree";
			break;
	        case 8:
				texto = "market://details?id=mdps.rojadirecta";
				break;
	        }		
		}
		else{
			switch (idPubli) {
			case 0:
				texto = "market://details?id=com.euriboranddolar";
				break;
	        case 1:
				texto = "market://details?id=mdps.lingowheel";
				break;
	        case 2:
				texto = "market://details?id=mdps.quedamos";
				break;
	        case 3:
				texto = "market://details?id=mdps.mytrip";
				break;
	        case 4:
				texto = "market://details?id=mdps.mywinesfree";
				break;
	        case 5:
				texto = "market://details?id=mdps.rojadirecta";
				break;
	        }
			
		}
		return texto;
	}

	/**
	 * Returns an image name for the same index ranges as obtenerUrlPubli. The names do not follow
	 * the index: ES index 4 gives "publi9", and non-ES index 3 gives "publi6", the same name as ES
	 * index 6.
	 */
	public static String obtenerImagenPubli(String idioma, int idPubli)
	{
		String texto = "";
		if (idioma.equalsIgnoreCase("ES")){
			switch (idPubli) {
			case 0:
				texto = "publi0";
				break;
	        case 1:
				texto = "publi01";
				break;
	        case 2:
				texto = "publi2";
				break;
	        case 3:
				texto = "publi3";
				break;
	        case 4:
				texto = "publi9";
				break;
	        case 5:
				texto = "publi5";
				break;
	        case 6:
				texto = "publi6";
				break;
	        case 7:
			texto = "publi7";
			break;
	        case 8:
				texto = "publi8";
				break;
	        }		
		}
		else{
			switch (idPubli) {
			case 0:
				texto = "publi10";
				break;
	        case 1:
				texto = "publi16";
				break;
	        case 2:
				texto = "publi12";
				break;
	        case 3:
				texto = "publi6";
				break;
	        case 4:
				texto = "publi14";
				break;
	        case 5:
				texto = "publi15";
				break;
	        }
			
		}
		return texto;
	}

	/**
	 * Returns a caption for the same index ranges. ES captions are in Spanish and all others in
	 * English, each ending in an ellipsis.
	 */
	public static String obtenerTextoPubli(String idioma, int idPubli)
	{
		String texto = "";
		if (idioma.equalsIgnoreCase("ES")){
			switch (idPubli) {
			case 0:
				texto = "Elige donde gastar tus tickets restaurant.Descarga...";
				break;
	        case 1:
				texto = "Controla el estado de tus cuentas bancarias. Descarga..."; 
				break;
	        case 2:
	        	texto = "¿Eres alérgico al polen? Descarga...";
			
				break;
	        case 3:
				texto = "Obten el valor del euribor, euro, etc. Descarga...";
				break;
	        case 4:
				texto = "Intenta adivinar el rosco completo. Descarga...";
				break;
	        case 5:
				texto = "¿Has quedado con alguien? Descarga...";
				break;
	        case 6:
				texto = "¿Te vas de viaje? Descarga...";
				break;
	        case 7:
			    texto = "¿Quieres almacenar tus vinos favoritos? Descarga...";
			
				break;
	        case 8:
				texto = "Sácale roja directa a quien tu quieras. Descarga...";
				break;
	        }		
		}
		else{
			switch (idPubli) {
			case 0:
				texto = "Get Dow Jones, Dollar, etc values. Download...";
				break;
	        case 1:
				texto = "Try to guess the complete wheel. Download..."; 
				break;
	        case 2:
	        	texto = "Are you going to meet with anyone? Download...";
			
				break;
	        case 3:
				texto = "Are you going to travel? Download...";
				break;
	        case 4:
				texto = "Save your favourite wines. Download...";
				break;
	        case 5:
				texto = "Are you going to go to the stadium? Download...";
				break;
	        }
			
		}
		return texto;
	}
	
	/**
	 * Returns the whole page as a list of lines, with a 10-second connect timeout. Any failure is
	 * rethrown as a plain Exception with no cause attached.
	 */
	public static ArrayList<String> invocarServicio(String web) throws Exception {
			
	  	URL url;
		URLConnection cnn;
		// s starts as a stream that does nothing, so the finally block can call close even when
		// the connection never opens.
		InputStream s = new InputStream() {
			
			@Override
			public int read() throws IOException {
				return 0;
			}
		};
	    ArrayList<String> list = new ArrayList<String>();  
	    
		try{
			url = new URL(web);
			cnn = url.openConnection();
  	  		cnn.setConnectTimeout(10000);
	  	  	s = cnn.getInputStream();
  	  		// ISO-8859-1 maps every byte to one character, so decoding never fails on unexpected
  	  		// bytes.
  	  		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( s, "ISO-8859-1" ));
  	  		String text;
   	  		while((text = bufferedReader.readLine()) != null){  
		    	list.add(text);
		     }
  	  		bufferedReader.close();
		} catch (Exception e)
		{
	       throw new Exception();
		}
	    finally
	    {
	    	s.close();
	    }    
	    return list;
	    
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the default time zone, so 7 is
	 * the value that falls through to "sabado". Names come back in Spanish, lowercase and without
	 * accents, e.g. "miercoles".
	 */
	public static String getDayOfTheWeek(Date d)
	{
		String result = "";
		//1 domingo, 2 lunes
		GregorianCalendar cal = new GregorianCalendar();
		
		cal.setTime(d);
		result =  cal.get(Calendar.DAY_OF_WEEK)==1? "domingo":
							cal.get(Calendar.DAY_OF_WEEK)==2?"lunes":
								cal.get(Calendar.DAY_OF_WEEK)==3?"martes":
									cal.get(Calendar.DAY_OF_WEEK)==4?"miercoles":
										cal.get(Calendar.DAY_OF_WEEK)==5?"jueves":
											cal.get(Calendar.DAY_OF_WEEK)==6?"viernes":"sabado";
		return result;
	}

	
	
	public static int getDayOfTheMonth(Date d){
		// Each of these getters builds a fresh calendar in the default time zone, so results
		// depend on the device's zone.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	
	public static int getMonthOfTheYear(Date d){
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Calendar.MONTH is zero-based, so January comes back as 1 and December as 12.
		return cal.get(Calendar.MONTH)+1;
	}
	
	
	public static int getYear(Date d){
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		return cal.get(Calendar.YEAR);
	}
	
	// The date as yyyymmdd, so the same day of another month or year differs.
	public static int getYearMonthDay(Date d){
		// E.g. year Y, month 3 and day 7 give Y*10000 + 300 + 7. Months and days stay below 100,
		// so the fields never overlap.
		return getYear(d)*10000+getMonthOfTheYear(d)*100+getDayOfTheMonth(d);
	}
	
	/**
	 * Replaces each listed accented character with the letter at the same index in the second
	 * string, so both strings must stay the same length (34 characters each). E.g. "Málaga"
	 * becomes "Malaga" and "Ñ" becomes "N". Characters not listed, such as "â", pass through
	 * unchanged.
	 */
	public static String eliminarAcentos(String input)
	{
		String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
		// cadena de caracteres ASCII que reemplazarán los originales
		String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
		String output = input;
		for (int i=0; i<original.length(); i++) {
		// Reemplazamos los caracteres especiales.
			output = output.replace(original.charAt(i), ascii.charAt(i));
		}//for i
		return output;
	}
}
