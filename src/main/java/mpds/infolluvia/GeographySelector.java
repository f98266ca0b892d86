/*
 * Builds a list dialog from the municipios string array and, on a tap, passes the chosen name to
 * the listener set by setOnGeograpySelectedListener. That listener must be set before the user
 * picks, because onClick calls it directly.
 */
package mpds.infolluvia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lists the municipalities the app has forecasts for and hands the one picked to its listener.
 */
public class GeographySelector extends DialogFragment {

	private final Context contexto;
	private GeographyListener listener;

	public GeographySelector(Context contexto) {
		this.contexto = contexto;
	}

	public void setOnGeograpySelectedListener(GeographyListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Declared final so the anonymous listener can index it with the tapped position.
		final String[] municipios = contexto.getResources().getStringArray(R.array.municipios);
		return new AlertDialog.Builder(contexto).setTitle("Localidad").setItems(municipios, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int posicion) {
				listener.onGeographySelected(municipios[posicion]);
			}
		}).create();
	}
}
