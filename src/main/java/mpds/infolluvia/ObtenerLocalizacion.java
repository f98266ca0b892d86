/*
 * Uses the first enabled provider that has a last known fix, or else registers for updates from
 * the first enabled provider. When a position arrives, onLocationChanged stops the updates and
 * writes latitude and longitude into the shared Infolluvia.datosPrediccion. It then starts
 * ConsultarServicios with procedencia "configuracionLocalidad". onActivityResult passes
 * ConsultarServicios's result code back, with the locality read from that same shared object.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Takes the device's position (the last known one, else the next update), asks ConsultarServicios
 * for the locality there and returns its result, with the locality as "nombre". Without a position
 * it returns RESULT_CANCELED.
 */
public class ObtenerLocalizacion extends Activity implements LocationListener {

	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// getProviders(true) lists enabled providers only, and an empty list is the one case that
		// cancels at once. With providers but no last known fix, the activity waits for an update
		// instead.
		List<String> proveedores = locationManager.getProviders(true);
		for (String proveedor : proveedores) {
			Location posicion = locationManager.getLastKnownLocation(proveedor);
			if (posicion != null) {
				onLocationChanged(posicion);
				return;
			}
		}
		if (proveedores.isEmpty()) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else {
			// A minimum time and distance of 0 deliver the first fix as soon as it comes. Only
			// proveedores.get(0) is watched, even if other providers are enabled.
			locationManager.requestLocationUpdates(proveedores.get(0), 0, 0, this);
		}
	}

	@Override
	public void onLocationChanged(Location posicion) {
		// Removing the listener first keeps later fixes from starting ConsultarServicios a second
		// time. This also runs when the position came from getLastKnownLocation.
		locationManager.removeUpdates(this);
		Infolluvia.datosPrediccion.setLatitud(String.valueOf(posicion.getLatitude()));
		Infolluvia.datosPrediccion.setLongitud(String.valueOf(posicion.getLongitude()));
		Intent consultarServicios = new Intent(this, ConsultarServicios.class);
		Bundle bundle = new Bundle();
		bundle.putString("procedencia", "configuracionLocalidad");
		consultarServicios.putExtras(bundle);
		startActivityForResult(consultarServicios, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent resultado = new Intent();
		resultado.putExtra("nombre", Infolluvia.datosPrediccion.getLocalidad());
		setResult(resultCode, resultado);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
