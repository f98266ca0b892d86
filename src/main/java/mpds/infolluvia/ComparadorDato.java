/*
 * Comparator that orders DatosObservacion records by the field named in the constructor's
 * criterion, matched ignoring case.
 */
package mpds.infolluvia;

import java.util.Comparator;

public class ComparadorDato implements Comparator<DatosObservacion> {

	private String criterio;

	public ComparadorDato(String valor){

		criterio=valor;
		
	}
	
	//Orden descendente, salvo para la temperatura mínima, que es ascendente
	public int compare(DatosObservacion dato1, DatosObservacion dato2) {
		
		// Each branch parses both records' values to doubles. For maximum and minimum temperature,
		// gust and wind speed, only the text before the '(' is parsed, minus the character just
		// before it, so '31.2 (14:20)' becomes '31.2'. An unknown criterion leaves both values at
		// 0, so every pair compares equal.
		double valor1=0;
		double valor2=0;
		
		// Precipitation and mean temperature are parsed whole, so their strings must be plain
		// numbers for Double.valueOf.
		if(criterio.equalsIgnoreCase("Precipitación")){
			
			valor1=Double.valueOf(dato1.getPrecipitacion());
			valor2=Double.valueOf(dato2.getPrecipitacion());
			
		}else if(criterio.equalsIgnoreCase("Temperatura Media")){
		
			valor1=Double.valueOf(dato1.getTmed());
			valor2=Double.valueOf(dato2.getTmed());
			
		}else if(criterio.equalsIgnoreCase("Temperatura Máxima")){
		
			String cadenaValor1=dato1.getTmax();
			cadenaValor1=cadenaValor1.substring(0,cadenaValor1.indexOf("(")-1);
			
			String cadenaValor2=dato2.getTmax();
			cadenaValor2=cadenaValor2.substring(0,cadenaValor2.indexOf("(")-1);
			
			valor1=Double.valueOf(cadenaValor1);
			valor2=Double.valueOf(cadenaValor2);
						
		}else if(criterio.equalsIgnoreCase("Temperatura Mínima")){
			
			String cadenaValor1=dato1.getTmin();
			cadenaValor1=cadenaValor1.substring(0,cadenaValor1.indexOf("(")-1);
			
			String cadenaValor2=dato2.getTmin();
			cadenaValor2=cadenaValor2.substring(0,cadenaValor2.indexOf("(")-1);
			
			valor1=Double.valueOf(cadenaValor1);
			valor2=Double.valueOf(cadenaValor2);
			
		}else if(criterio.equalsIgnoreCase("Racha máxima de viento")){
		
			String cadenaValor1=dato1.getRacha();
			cadenaValor1=cadenaValor1.substring(0,cadenaValor1.indexOf("(")-1);
			
			String cadenaValor2=dato2.getRacha();
			cadenaValor2=cadenaValor2.substring(0,cadenaValor2.indexOf("(")-1);
			
			valor1=Double.valueOf(cadenaValor1);
			valor2=Double.valueOf(cadenaValor2);
			
		}else if(criterio.equalsIgnoreCase("Velocidad del viento")){
			
			String cadenaValor1=dato1.getVelmax();
			cadenaValor1=cadenaValor1.substring(0,cadenaValor1.indexOf("(")-1);
			
			String cadenaValor2=dato2.getVelmax();
			cadenaValor2=cadenaValor2.substring(0,cadenaValor2.indexOf("(")-1);
			
			valor1=Double.valueOf(cadenaValor1);
			valor2=Double.valueOf(cadenaValor2);
			
		}
		
		// Minimum temperature sorts ascending and every other criterion descending: for 5.0
		// against 2.0 the first branch returns 1, putting 2.0 first, and the second returns -1,
		// putting 5.0 first.
		if(criterio.equalsIgnoreCase("Temperatura Mínima")){
						
			return(valor1<valor2?-1:(valor1==valor2?0:1));
			
		}else
			return(valor1<valor2?1:(valor1==valor2?0:-1));
		
	}

}
