/*
 * Holds forecast details for one place as plain Strings: the location and its codes, coordinates
 * and altitude, sunrise and sunset, snow level, today's and tomorrow's temperature extremes, and
 * day and night forecasts. Nothing is parsed, converted or checked, and each getter returns null
 * until its setter is called.
 */
package mpds.infolluvia;

/**
 * Numeric-looking values such as longitud, latitud, altitud and the temperatures are kept as text,
 * so a caller doing arithmetic must parse them and handle null or non-numeric text.
 */
public class DatosPrediccion {
	
	private String localidad;
	private String cp;
	/**
	 * cpAemet is a separate field from cp, so the two values can differ and each must be set on
	 * its own.
	 */
	private String cpAemet;
	private String tmaxHoy;
	private String tminHoy;
	private String tmaxManana;
	private String tminManana;
	private String longitud;
	private String latitud;
	private String altitud;
	private String solSale;
	private String solPone;
	private String cotaNieve;
	/**
	 * The four pred fields pair today and tomorrow with day and night; no setter fills another
	 * field, so a partial forecast leaves the rest null.
	 */
	private String predHoyDia;
	private String predHoyNoche;
	private String predMananaDia;
	private String predMananaNoche;
	
	public String getPredHoyDia() {
		return predHoyDia;
	}
	public void setPredHoyDia(String predHoyDia) {
		this.predHoyDia = predHoyDia;
	}
	public String getPredHoyNoche() {
		return predHoyNoche;
	}
	public void setPredHoyNoche(String predHoyNoche) {
		this.predHoyNoche = predHoyNoche;
	}
	public String getPredMananaDia() {
		return predMananaDia;
	}
	public void setPredMananaDia(String predMananaDia) {
		this.predMananaDia = predMananaDia;
	}
	public String getPredMananaNoche() {
		return predMananaNoche;
	}
	public void setPredMananaNoche(String predMananaNoche) {
		this.predMananaNoche = predMananaNoche;
	}
	public String getCotaNieve() {
		return cotaNieve;
	}
	public void setCotaNieve(String cotaNieve) {
		this.cotaNieve = cotaNieve;
	}
	public String getSolSale() {
		return solSale;
	}
	public void setSolSale(String solSale) {
		this.solSale = solSale;
	}
	public String getSolPone() {
		return solPone;
	}
	public void setSolPone(String solPone) {
		this.solPone = solPone;
	}
	public String getAltitud() {
		return altitud;
	}
	public void setAltitud(String altitud) {
		this.altitud = altitud;
	}
	public String getLatitud() {
		return latitud;
	}
	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}
	public String getCpAemet() {
		return cpAemet;
	}
	public void setCpAemet(String cpAemet) {
		this.cpAemet = cpAemet;
	}
	public String getLongitud() {
		return longitud;
	}
	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}
	public String getCp() {
		return cp;
	}
	public void setCp(String cp) {
		this.cp = cp;
	}
	public String getLocalidad() {
		return localidad;
	}
	public void setLocalidad(String localidad) {
		this.localidad = localidad;
	}
	public String getTmaxHoy() {
		return tmaxHoy;
	}
	public void setTmaxHoy(String tmaxHoy) {
		this.tmaxHoy = tmaxHoy;
	}
	public String getTminHoy() {
		return tminHoy;
	}
	public void setTminHoy(String tminHoy) {
		this.tminHoy = tminHoy;
	}
	public String getTmaxManana() {
		return tmaxManana;
	}
	public void setTmaxManana(String tmaxManana) {
		this.tmaxManana = tmaxManana;
	}
	public String getTminManana() {
		return tminManana;
	}
	public void setTminManana(String tminManana) {
		this.tminManana = tminManana;
	}
	

}
