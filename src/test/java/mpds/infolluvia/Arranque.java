package mpds.infolluvia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app by its launcher intent on a fresh install, as a
 * device would, with the stand-in web server up, prints what it asked the web and the texts on
 * screen, and saves the screen as target/pantalla.png.
 */
public class Arranque extends Prueba {

    @Test
    public void arrancar() throws Exception {
        Intent lanzador = contexto().getPackageManager().getLaunchIntentForPackage(contexto().getPackageName());
        Activity app = Robolectric.buildActivity(Infolluvia.class, lanzador).setup().get();
        esperar(() -> !servidor.peticiones.isEmpty());
        servidor.peticiones.forEach(p -> System.out.println("web: " + p));
        imprimir(app.getWindow().getDecorView());
        Dialog aviso = dialogo();
        if (aviso != null && aviso.isShowing()) {
            imprimir(aviso.getWindow().getDecorView());
        }
        View pantalla = app.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Pantalla guardada en target/pantalla.png");
    }

    private static void imprimir(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
