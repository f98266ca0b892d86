package mpds.infolluvia;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Builds the app's notices. Each call leaves the dialog it shows in customDialog, so the caller can
 * look up aceptar, cancelar and cbDatos on it and set their listeners.
 */
public class AlertaBuider {

	Dialog customDialog = null;

	/** Title, message, accept and cancel buttons; cancel closes the notice. */
	public void mostrarEmergente(String titulo, String mensaje, Activity actividad) {
		customDialog = new Dialog(actividad);
		customDialog.setTitle(titulo);
		customDialog.setContentView(R.layout.alerta);
		((TextView) customDialog.findViewById(R.id.tvMensaje)).setText(mensaje);
		customDialog.findViewById(R.id.cbDatos).setVisibility(View.GONE);
		customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	/** The same notice with the "don't warn me again" check box. */
	public void mostrarConCheckEmergente(String titulo, String mensaje, Activity actividad) {
		mostrarEmergente(titulo, mensaje, actividad);
		customDialog.findViewById(R.id.cbDatos).setVisibility(View.VISIBLE);
	}

	/** Title, message and one button that closes it. */
	public void mostrarEmergenteSinAcciones(String titulo, String mensaje, Activity actividad) {
		mostrarEmergente(titulo, mensaje, actividad);
		customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
		customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
	}
}
