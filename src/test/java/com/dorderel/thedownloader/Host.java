package com.dorderel.thedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The part that Android plays for the app: a new process creates and binds FasterDownloadsService, opens Main
 * with an intent and runs the main looper.
 */
public class Host {

	public static ActivityController<Main> open(Intent intent) {
		Main.service.onServiceDisconnected(null);
		Main.setConfigShown(null);
		Application app = RuntimeEnvironment.getApplication();
		FasterDownloadsService service = Robolectric.setupService(FasterDownloadsService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FasterDownloadsService.class), service.onBind(null));
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
		waitFor(Main.service::isConnected, 5000);
		return main;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** True once no download is waiting, connecting or downloading. */
	public static boolean allEnded() {
		for (Descarga d : DescargaContainer.getDescargas(RuntimeEnvironment.getApplication())) {
			if (d.getEstado() >= Constants.STATE_IDLE && d.getEstado() < Constants.STATE_STOPPED) {
				return false;
			}
		}
		return true;
	}

	/** The row as Main shows it: name, state, downloaded/total. */
	public static String row(Main main, int position) {
		ListView list = (ListView) main.findViewById(R.id.list);
		View v = list.getAdapter().getView(position, null, list);
		return text(v, R.id.txtNombre) + ", " + text(v, R.id.tvDescripcion) + ", " + text(v, R.id.tvDownloaded) + "/"
				+ text(v, R.id.tvTotal);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
