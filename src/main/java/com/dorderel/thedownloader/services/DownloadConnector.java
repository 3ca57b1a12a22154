/*
 * Connects Main to FasterDownloadsService: once bound, it keeps the service, registers itself with
 * DescargaContainer and wakes threads blocked in _wait. Downloads requested before the connection
 * wait in planeadas and are added on connect; URLs already in the list are skipped, and the config
 * listener is asked about downloads that need a name. Every command apart from queuing needs a
 * connected service. The bulk commands walk a copy of the list because each service call can
 * remove entries or change states.
 */
package com.dorderel.thedownloader.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorderel.thedownloader.Constants;
import com.dorderel.thedownloader.DescargaContainer;
import com.dorderel.thedownloader.objects.Descarga;

import java.util.ArrayList;

/**
 * Conexion de la interfaz con FasterDownloadsService: le pasa cada orden y avisa de los cambios.
 */
public class DownloadConnector implements ServiceConnection {

	public static final String TAG = "DownloadConnector";

	public interface OnConfigurationNeededListener {
		void onConfigurationNeeded(Descarga d);
	}

	private FasterDownloadsService servicio = null;
	private FasterDownloadsService.OnUpdateListener updateListener = null;
	private OnConfigurationNeededListener configListener = null;
	/** Descargas recibidas antes de conectar. */
	private final ArrayList<Descarga> planeadas = new ArrayList<Descarga>();

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		servicio = ((FasterDownloadsService.Enlace) binder).getService();
		DescargaContainer.setConnector(this);
		// Runs under the same monitor as _wait, so a waiting thread wakes once servicio is set.
		notifyAll();
		for (Descarga d : planeadas) {
			// A queued download whose URL is already listed is dropped.
			if (!isAdded(d)) {
				addSingleDownload(servicio, d);
				// The service will not start a download with neither autoStart nor config, so the
				// listener is asked to show the naming dialog.
				if (!d.isAutoStart() && !d.isConfig() && configListener != null) {
					configListener.onConfigurationNeeded(d);
				}
			}
		}
		planeadas.clear();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// After this, commands that reach the service need a new connection first.
		servicio = null;
		DescargaContainer.removeConnector();
	}

	public boolean isConnected() {
		return servicio != null;
	}

	/** Espera hasta que el servicio este conectado. */
	public synchronized void _wait() throws InterruptedException {
		// The loop re-checks the condition after each wake-up, including spurious ones.
		while (servicio == null) {
			wait();
		}
	}

	public void setOnUpdateListener(FasterDownloadsService.OnUpdateListener listener) {
		updateListener = listener;
	}

	public void setOnConfigurationNeededListener(OnConfigurationNeededListener listener) {
		configListener = listener;
	}

	public void updated() {
		// Copying the listener into a local keeps a concurrent setOnUpdateListener(null) from
		// emptying it between the check and the call.
		FasterDownloadsService.OnUpdateListener listener = updateListener;
		if (listener != null) {
			listener.onUpdate(null);
		}
	}

	public synchronized void addPlannedDownload(Descarga d) {
		planeadas.add(d);
	}

	/** Si ya hay en la lista una descarga con la misma URL. */
	public boolean isAdded(Descarga d) {
		// Only the URL is compared, so the same link under a different name still counts as a
		// duplicate.
		for (Descarga e : DescargaContainer.getDescargas(servicio)) {
			if (e.getUrl().equals(d.getUrl())) {
				return true;
			}
		}
		return false;
	}

	public void addSingleDownload(Context context, Descarga d) {
		servicio.anade(d);
	}

	public void addSingleDownload(Context context, String url, String name, String userAgent, long contentLength,
			String origin, String cookie, String username, String password, boolean showDialog, boolean autoStart,
			String target) {
		// showDialog true makes config false, so the download waits for the naming dialog.
		Descarga d = new Descarga(url, name, userAgent, contentLength, origin, cookie, username, password,
				!showDialog, autoStart, target);
		// Not yet connected means the download is queued; once connected, a duplicate URL is
		// ignored without notice.
		if (!isConnected()) {
			addPlannedDownload(d);
		} else if (!isAdded(d)) {
			addSingleDownload(context, d);
		}
	}

	public void reiniciaDescarga(Descarga d) {
		servicio.reanuda(d);
	}

	public void paraDescarga(Descarga d) {
		servicio.para(d);
	}

	public void cancelaDescarga(Descarga d) {
		// The service deletes the file in both of these modes; only
		// DELETE_FINISHED_DOWNLOAD_KEEP_FILE keeps it.
		servicio.elimina(d.isComplete() ? Constants.DELETE_FINISHED_DOWNLOAD_AND_FILE : Constants.DELETE_UNFINISHED_DOWNLOAD, d);
	}

	public void clean(Descarga d) {
		// Removes the entry but keeps the file on disk.
		servicio.elimina(Constants.DELETE_FINISHED_DOWNLOAD_KEEP_FILE, d);
	}

	public void removeItem(Descarga d) {
		clean(d);
	}

	private ArrayList<Descarga> copia() {
		return new ArrayList<Descarga>(DescargaContainer.getDescargas(servicio));
	}

	public void cancelAll() {
		for (Descarga d : copia()) {
			// Completed downloads survive cancelAll.
			if (!d.isComplete()) {
				servicio.elimina(Constants.CANCEL_ALL_DOWNLOADS, d);
			}
		}
	}

	public void resumeAll() {
		for (Descarga d : copia()) {
			// Only stopped downloads resume; failed ones are left as they are.
			if (d.getEstado() == Constants.STATE_STOPPED) {
				reiniciaDescarga(d);
			}
		}
	}

	public void stopAll() {
		for (Descarga d : copia()) {
			// para itself ignores downloads that are not waiting, connecting or downloading.
			paraDescarga(d);
		}
	}

	public void cleanCompleted() {
		for (Descarga d : copia()) {
			if (d.isComplete()) {
				clean(d);
			}
		}
	}
}
