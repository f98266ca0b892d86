/*
 * Keeps one Matrix, matriz, as the image's transform. setImage resets it to a fit-and-centre
 * scale, pinches post-scale it around the gesture focus, and one-finger moves post-translate it.
 * Each change is pushed with setImageMatrix, which takes effect because the constructor sets the
 * MATRIX scale type. ultimo holds the last finger position, so each move shifts the image by the
 * difference.
 */
package mpds.infolluvia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows a bitmap fitted to the screen; a pinch zooms it and a drag moves it.
 */
public class TouchImageView extends ImageView {

	private final Matrix matriz = new Matrix();
	private final PointF ultimo = new PointF();
	private final ScaleGestureDetector detectorEscala;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the focus point keeps the spot under the fingers still, and the
				// factors compound from one event to the next.
				matriz.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matriz);
				return true;
			}
		});
	}

	/** Shows the bitmap scaled to fit the given screen size, centred across. */
	public void setImage(Bitmap bm, int displayWidth, int displayHeight) {
		setImageBitmap(bm);
		// The smaller ratio makes both sides fit. For example, a 1000×2000 bitmap on a 1000×1000
		// screen gets min(1, 0.5) = 0.5 and is drawn 500×1000. It is then shifted (1000−500)/2 =
		// 250 across and stays top-aligned.
		float escala = Math.min((float) displayWidth / bm.getWidth(), (float) displayHeight / bm.getHeight());
		matriz.setScale(escala, escala);
		matriz.postTranslate((displayWidth - bm.getWidth() * escala) / 2, 0);
		setImageMatrix(matriz);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detectorEscala.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			ultimo.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays takes over the drag.
			int queda = event.getActionIndex() == 0 ? 1 : 0;
			ultimo.set(event.getX(queda), event.getY(queda));
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning happens only with one finger and no pinch in progress, so a zoom does not
			// also drag the image.
			if (event.getPointerCount() == 1 && !detectorEscala.isInProgress()) {
				matriz.postTranslate(event.getX() - ultimo.x, event.getY() - ultimo.y);
				ultimo.set(event.getX(), event.getY());
				setImageMatrix(matriz);
			}
			break;
		}
		return true;
	}
}
