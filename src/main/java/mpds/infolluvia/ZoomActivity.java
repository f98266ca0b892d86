/*
 * Shows the bundled example image in the zoom layout's TouchImageView. The display's width and
 * height are passed along with the decoded bitmap. Configuration changes only reach the base
 * class.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;

public class ZoomActivity extends Activity {

	private TouchImageView _touchImageView = null;
	protected static final int SECONDPASSEDIDENTIFIER = 4919;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zoom);

		_touchImageView = (TouchImageView) findViewById(R.id.ZoomView);

		Display display = getWindowManager().getDefaultDisplay();

		// se pasan las dimensiones de la pantalla junto con la imagen
		_touchImageView.setImage(BitmapFactory.decodeResource(getResources(),
				R.drawable.ejemplo), display.getWidth(), display.getHeight());
	}

	@Override
	public void onConfigurationChanged(Configuration nuevaconfig) {
		super.onConfigurationChanged(nuevaconfig);
	}
}
