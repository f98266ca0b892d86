/*
 * Holds one weather station's observation row, with every value kept as a plain String and no
 * parsing or checks.
 */
package mpds.infolluvia;

public class DatosObservacion {
	private String estacion;
	/**
	 * datoshasta is appended after the shown value when it is neither null nor empty, and the
	 * station column then narrows to half the screen.
	 */
	private String datoshasta;
	private String provincia;
	/**
	 * DatosObservacionActivity shows tmax, tmin, racha and velmax by replacing each " (" with a
	 * unit and a line break, so their text layout matters to that screen.
	 */
	private String tmax;
	private String tmin;
	private String tmed;
	private String racha;
	private String velmax;
	private String precipitacion;
	
	
	public String getDatoshasta() {
		return datoshasta;
	}
	public void setDatoshasta(String datoshasta) {
		this.datoshasta = datoshasta;
	}
	public String getTmax() {
		return tmax;
	}
	public void setTmax(String tmax) {
		this.tmax = tmax;
	}
	public String getTmin() {
		return tmin;
	}
	public void setTmin(String tmin) {
		this.tmin = tmin;
	}
	public String getTmed() {
		return tmed;
	}
	public void setTmed(String tmed) {
		this.tmed = tmed;
	}
	public String getRacha() {
		return racha;
	}
	public void setRacha(String racha) {
		this.racha = racha;
	}
	public String getVelmax() {
		return velmax;
	}
	public void setVelmax(String velmax) {
		this.velmax = velmax;
	}
	public String getPrecipitacion() {
		return precipitacion;
	}
	public void setPrecipitacion(String precipitacion) {
		this.precipitacion = precipitacion;
	}
	public String getEstacion() {
		return estacion;
	}
	public void setEstacion(String estacion) {
		this.estacion = estacion;
	}
	public String getProvincia() {
		return provincia;
	}
	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

}
