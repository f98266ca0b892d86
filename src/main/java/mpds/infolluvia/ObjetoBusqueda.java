package mpds.infolluvia;

/**
 * What encuentraTextos looks for in a page: the line holding texto, how many lines further down
 * the value sits (numRenglones), and how to cut it, by the fixed offsets posIni and posFin or from
 * textoInicio plus posIni through the end of textoFin.
 */
public class ObjetoBusqueda {

	private String texto;
	private int posIni;
	private int posFin;
	private String textoInicio;
	private String textoFin;
	private int numRenglones;

	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public int getPosIni() {
		return posIni;
	}
	public void setPosIni(int posIni) {
		this.posIni = posIni;
	}
	public int getPosFin() {
		return posFin;
	}
	public String getTextoInicio() {
		return textoInicio;
	}
	public void setTextoInicio(String textoInicio) {
		this.textoInicio = textoInicio;
	}
	public String getTextoFin() {
		return textoFin;
	}
	public void setTextoFin(String textoFin) {
		this.textoFin = textoFin;
	}
	public int getNumRenglones() {
		return numRenglones;
	}
	public void setNumRenglones(int numRenglones) {
		this.numRenglones = numRenglones;
	}
}
