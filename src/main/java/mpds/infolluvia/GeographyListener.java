/*
 * Callback that receives a selected geography as a string through onGeographySelected.
 */
package mpds.infolluvia;

public interface GeographyListener {
    void onGeographySelected(String geography);
}
