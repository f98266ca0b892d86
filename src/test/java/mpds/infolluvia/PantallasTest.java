package mpds.infolluvia;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    @Test
    public void abreLaPantallaPrincipal() {
        Activity a = Robolectric.buildActivity(Infolluvia.class, new Intent()).setup().get();
        assertNotNull(a.findViewById(R.id.tvLocalidad));
    }
}
