package mpds.infolluvia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a pushed notice and keeps its title and text in "perfil", where Infolluvia shows it once
 * at its next start.
 */
public class ReceptorAvisos extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("perfil", 0).edit()
				.putString("titulo", intent.getStringExtra("titulo"))
				.putString("mensaje", intent.getStringExtra(Infolluvia.EXTRA_MESSAGE))
				.commit();
	}
}
