/*
 * A holder with no logic of its own. Each setter replaces the whole list reference and each getter
 * returns it as stored, so a caller that changes a returned list changes the held one. Every field
 * stays null until its setter is called.
 */
package mpds.infolluvia;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Image paths of the radar, air-quality, satellite and regional radar pages, oldest first, and the
 * frames downloaded for the animation.
 */
public class Radar {

	private ArrayList<String> urlsRadar;
	private ArrayList<String> urlsContaminacion;
	private ArrayList<String> urlsSatelite;
	private ArrayList<String> urlsRadarRegionales;
	/**
	 * The only list of images rather than paths. Nothing here ties its length or order to any of
	 * the four path lists.
	 */
	private ArrayList<Bitmap> mapasRadar;

	public ArrayList<String> getUrlsRadar() {
		return urlsRadar;
	}
	public void setUrlRadar(ArrayList<String> urlsRadar) {
		this.urlsRadar = urlsRadar;
	}
	public ArrayList<String> getUrlsContaminacion() {
		return urlsContaminacion;
	}
	public void setUrlsContaminacion(ArrayList<String> urlsContaminacion) {
		this.urlsContaminacion = urlsContaminacion;
	}
	public ArrayList<String> getUrlsSatelite() {
		return urlsSatelite;
	}
	public void setUrlsSatelite(ArrayList<String> urlsSatelite) {
		this.urlsSatelite = urlsSatelite;
	}
	public ArrayList<String> getUrlsRadarRegionales() {
		return urlsRadarRegionales;
	}
	public void setUrlRadarRegionales(ArrayList<String> urlsRadarRegionales) {
		this.urlsRadarRegionales = urlsRadarRegionales;
	}
	public ArrayList<Bitmap> getMapasRadar() {
		return mapasRadar;
	}
	public void setMapasRadar(ArrayList<Bitmap> mapasRadar) {
		this.mapasRadar = mapasRadar;
	}
}
