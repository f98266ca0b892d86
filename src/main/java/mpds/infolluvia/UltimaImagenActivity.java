/*
 * Shows the latest radar image scaled to a square the size of the screen's shorter side, under a
 * rotating advertisement picked from the clock and the phone language. onCreate resets
 * Infolluvia.radar, draws whatever bitmap the static imagen holds, and launches ConsultarServicios
 * for a result. When that returns OK, the time of the last radar frame is taken from the radar's
 * URL list and the image is drawn again.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class UltimaImagenActivity extends Activity {

	public static Drawable fondoVelocidad;
	public static boolean animacion = false;
	/**
	 * Shared by all instances; when null, a placeholder resource is decoded into it, so it is
	 * non-null after drawing.
	 */
	public static Bitmap imagen = null;
	ImageView imView;
	private TextView txView;
	AlertaBuider alerta = new AlertaBuider();
	/**
	 * Ad index used for the text, the image and the click URL, so all three refer to the same ad.
	 */
	private long idPubli;
	private String idioma;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapa);

		// inicializamos el radar
		Infolluvia.radar = new Radar();

		// inicialimos la publicidad
		ImageView publi = (ImageView) findViewById(R.id.imPubli);

		TextView tvPubli = (TextView) findViewById(R.id.tvPubli);

		Animation aparecer1 = AnimationUtils.loadAnimation(this,
				R.anim.aparecer1);
		Animation aparecer2 = AnimationUtils.loadAnimation(this,
				R.anim.aparecer2);

		Date ahora = new Date();
		idPubli = 0;

		// recuperamos el idioma actual del movil
		if (getResources().getConfiguration().locale.getDisplayLanguage()
				.equalsIgnoreCase("español"))
			idioma = "ES";
		else
			idioma = "EN";

		if (idioma.equalsIgnoreCase("ES")) {
			// Milliseconds modulo the ad count gives 0-8 for Spanish and 0-5 for English; e.g.
			// 1000 ms gives 1 or 4.
			idPubli = ahora.getTime() % 9;
		} else {
			idPubli = ahora.getTime() % 6;
		}

		String textoPubli = Comun.obtenerTextoPubli(idioma, (int) idPubli);
		tvPubli.setText(textoPubli);
		tvPubli.setAnimation(aparecer1);

		// cargamos la imagen como recurso
		String mDrawableName = Comun.obtenerImagenPubli(idioma, (int) idPubli);
		int resID = getResources().getIdentifier(mDrawableName, "drawable",
				getPackageName());
		publi.setImageResource(resID);
		publi.setAnimation(aparecer2);

		// listener sobre la imagen
		publi.setOnClickListener(new View.OnClickListener() {

			// Reads idioma and idPubli when clicked, so the URL matches the ad shown.
			@Override
			public void onClick(View v) {

				// obtenemos la dirección url
				String uri = Comun
						.obtenerUrlPubli(idioma, (int) idPubli);

				// y redireccionamos el navegador a esa url
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(uri));
				startActivity(myIntent);
			}
		});

		txView = (TextView) findViewById(R.id.ultimaImagen);

		txView.setText("Última imagen no disponible");

		imView = (ImageView) this.findViewById(R.id.imageView1);

		// cargamos la imagen obtenida
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (imagen == null)
			imagen = BitmapFactory.decodeResource(getResources(),
					R.drawable.nodisp);

		int width = imagen.getWidth();
		int height = imagen.getHeight();

		int newHeight = 0;
		int newWidth = 0;

		// The target is a square whose side is the shorter screen side. A 480x800 display and a
		// 600x400 bitmap give scales 0.8 and 1.2, so the aspect ratio is not kept.
		if (display.getWidth() < display.getHeight()) {
			newWidth = display.getWidth();
			newHeight = display.getWidth();
		} else {
			newWidth = display.getHeight();
			newHeight = display.getHeight();
		}

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedImagen = Bitmap.createBitmap(imagen, 0, 0, width, height,
				matrix, true);

		imView.setImageBitmap(resizedImagen);

		// lanzamos la consulta de los servicios
		Intent intentInicio = new Intent(UltimaImagenActivity.this,
				ConsultarServicios.class);
		Bundle bundle = new Bundle();
		bundle.putString("procedencia", "inicio");
		intentInicio.putExtras(bundle);

		// Request code 0 is the one handled in onActivityResult; the "procedencia" extra tells the
		// called activity it was started from here.
		startActivityForResult(intentInicio, 0);

	}

	/**
	 * Takes the four characters ending six before "gif" and formats them as HH:MM, e.g.
	 * "1530abcde.gif" gives "15:30". Names containing "nodisp" give an empty string; names with
	 * fewer than ten characters before "gif" make substring throw.
	 */
	private String getHoraImagen(String cadena) {
		String resultado = "";
		if (!cadena.contains("nodisp")) {
			// obtenemos la hora y los minutos de la imagen - para visualizarla
			resultado = cadena.substring(cadena.indexOf("gif") - 10,
					cadena.indexOf("gif") - 6);
			resultado = resultado.substring(0, 2) + ":"
					+ resultado.substring(2, 4);
		}
		return resultado;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (0):
			if (resultCode == Activity.RESULT_OK) {

				String horaImagen = "";

				if (Infolluvia.radar.getUrlsRadar() != null) {
					// The hour is read only when exactly 24 URLs are present, from the last one at
					// index 23.
					if (Infolluvia.radar.getUrlsRadar().size() == 24) {
						// obtenemos la hora de la última imagen
						String fichImagen = Infolluvia.radar.getUrlsRadar()
								.get(23);
						horaImagen = getHoraImagen(fichImagen);
					}

					if (horaImagen != null && horaImagen != "")
						txView.setText(getResources()
								.getString(R.string.radar)
								+ " "
								+ horaImagen + "h.GMT");

					else
						txView.setText("Última imagen no disponible");
				}

				// dibujamos la última imagen

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				if (imagen == null)
					imagen = BitmapFactory.decodeResource(getResources(),
							R.drawable.nodisp);

				int width = imagen.getWidth();
				int height = imagen.getHeight();

				int newHeight = 0;
				int newWidth = 0;

				if (display.getWidth() < display.getHeight()) {
					newWidth = display.getWidth();
					newHeight = display.getWidth();
				} else {
					newWidth = display.getHeight();
					newHeight = display.getHeight();
				}

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;

				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleHeight);

				Bitmap resizedImagen = Bitmap.createBitmap(imagen, 0, 0, width,
						height, matrix, true);
				imView.setImageBitmap(resizedImagen);

			} else {
				// Any result other than RESULT_OK only shows a notice and keeps the current image
				// and text.
				alerta.mostrarEmergenteSinAcciones("Aviso",
						"No ha sido posible obtener los datos en este momento.",
						this);
			}
			break;
		default:
			break;

		}
	}

	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
	}

}
