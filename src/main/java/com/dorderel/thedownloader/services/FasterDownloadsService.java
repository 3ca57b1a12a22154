/*
 * Bound service that runs each download on its own thread, with at most the "max_downloads"
 * preference (2 by default) at once, picking idle downloads in list order. The list lives in
 * DescargaContainer and each change is saved through DescargaDBAdapter. The activas map, from
 * download id to worker thread, tells a worker whether it still owns its download. Public commands
 * and the worker's start and end steps are synchronized on the service, and each ends in
 * siguiente, which fills free slots.
 */
package com.dorderel.thedownloader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dorderel.thedownloader.Constants;
import com.dorderel.thedownloader.DescargaContainer;
import com.dorderel.thedownloader.DescargaDBAdapter;
import com.dorderel.thedownloader.Prefs;
import com.dorderel.thedownloader.objects.Descarga;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Descarga en segundo plano, como mucho "max_downloads" a la vez, en el orden de la lista.
 */
public class FasterDownloadsService extends Service {

	public static final String TAG = "FasterDownloadsService";

	public interface OnUpdateListener {
		void onUpdate(Descarga d);
	}

	public class Enlace extends Binder {
		public FasterDownloadsService getService() {
			return FasterDownloadsService.this;
		}
	}

	/**
	 * Static, so Descarga and DescargaDBAdapter can reach the database without a service
	 * reference.
	 */
	private static DescargaDBAdapter adapter = null;

	/** Hilo de cada descarga en curso, por id. */
	private final ConcurrentHashMap<Long, Thread> activas = new ConcurrentHashMap<Long, Thread>();

	/**
	 * Creates the adapter lazily if the service has not done so yet.
	 */
	public static synchronized DescargaDBAdapter getAdapter(Context context) {
		if (adapter == null) {
			adapter = new DescargaDBAdapter(context.getApplicationContext()).open();
		}
		return adapter;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any adapter that getAdapter created earlier.
		adapter = new DescargaDBAdapter(getApplicationContext()).open();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Enlace();
	}

	public synchronized void anade(Descarga d) {
		// The position equals the current list length, so with three downloads listed the new one
		// gets 3 and sorts last.
		d.setOrder(DescargaContainer.getDescargas(this).size());
		// Inserting first gives the object its id before it joins the list, where equality depends
		// on that id.
		DescargaDBAdapter.updateDescarga(this, d, true);
		DescargaContainer.getDescargas(this).add(d);
		DescargaContainer.updated(true);
		siguiente();
	}

	/** Empieza la descarga, o la sigue desde lo que ya tiene. */
	public synchronized void reanuda(Descarga d) {
		// A download that already has a worker thread is left alone.
		if (activas.containsKey(d.getId())) {
			return;
		}
		// A completed download starts again from zero; any other keeps its progress and resumes
		// with a Range request.
		if (d.isComplete()) {
			d.inicializaDescarga(this);
		}
		d.setWaiting(false);
		d.setEstado(Constants.STATE_IDLE);
		cambia(d);
		siguiente();
	}

	/** Para la descarga si esta esperando o en curso. */
	public synchronized void para(Descarga d) {
		// The range covers idle, connecting and downloading; any other state is left unchanged.
		if (d.getEstado() >= Constants.STATE_IDLE && d.getEstado() < Constants.STATE_STOPPED) {
			detiene(d, Constants.STATE_STOPPED);
			cambia(d);
			siguiente();
		}
	}

	/**
	 * Quita la descarga de la lista y de la base de datos.
	 * @param modo Constants.DELETE_* o CANCEL_ALL_DOWNLOADS; todos menos DELETE_FINISHED_DOWNLOAD_KEEP_FILE borran el archivo.
	 */
	public synchronized void elimina(int modo, Descarga d) {
		// Marking the download cancelled and revoking its worker first makes the copy loop stop
		// before the entry and its file go away.
		detiene(d, Constants.STATE_CANCELLED);
		DescargaContainer.getDescargas(this).remove(d);
		DescargaDBAdapter.deleteDescarga(this, d);
		if (modo != Constants.DELETE_FINISHED_DOWNLOAD_KEEP_FILE) {
			d.borraArchivo();
		}
		DescargaContainer.updated(true);
		siguiente();
	}

	private void detiene(Descarga d, int estado) {
		// Removing the entry before the state change makes esActiva false at once for the old
		// worker.
		activas.remove(d.getId());
		d.setEstado(estado);
	}

	private boolean esActiva(Descarga d) {
		// Compares thread identity, so an old worker still running after a stop and restart sees
		// false even though the id is mapped again.
		return activas.get(d.getId()) == Thread.currentThread();
	}

	private void cambia(Descarga d) {
		d.save(this);
		DescargaContainer.update(this, d, true);
	}

	private synchronized void siguiente() {
		// The preference is read on every pass, so a changed limit applies at the next scheduling.
		int max = Prefs.getInt(this, "max_downloads", 2);
		// Walks a copy because starting downloads updates the container while the loop runs.
		for (final Descarga d : new ArrayList<Descarga>(DescargaContainer.getDescargas(this))) {
			// Checked before each download, so with max 2 and one active, one idle download starts
			// and the next pass returns.
			if (activas.size() >= max) {
				return;
			}
			if (d.getEstado() == Constants.STATE_IDLE && (d.isConfig() || d.isAutoStart()) && !activas.containsKey(d.getId())) {
				// The state changes before the thread exists, so a repeated pass finds it no
				// longer idle.
				d.setEstado(Constants.STATE_CONNECTING);
				cambia(d);
				Thread hilo = new Thread(new Runnable() {

					@Override
					public void run() {
						descarga(d);
					}
				});
				// Registering before start makes esActiva true from the worker's first step.
				activas.put(d.getId(), hilo);
				hilo.start();
			}
		}
	}

	private synchronized boolean empieza(Descarga d, long desde) {
		// A stop or cancel during connection revokes ownership, so the worker returns without
		// touching the state.
		if (!esActiva(d)) {
			return false;
		}
		d.setDownloaded(desde);
		d.setEstado(Constants.STATE_DOWNLOADING);
		DescargaContainer.update(this, d, true);
		return true;
	}

	private void descarga(Descarga d) {
		HttpURLConnection con = null;
		String error = null;
		try {
			File f = d.getFile();
			// Resumes only if earlier progress exists and the file is there, using the file's real
			// length: a 5000-byte file requests "bytes=5000-".
			long desde = d.getDownloaded() > 0 && f.exists() ? f.length() : 0;
			con = d.conecta(desde);
			int codigo = con.getResponseCode();
			// Any 4xx or 5xx status goes to the error path.
			if (codigo >= 400) {
				throw new IOException("HTTP " + codigo);
			}
			// A server that ignores Range answers with something other than 206, so the download
			// restarts at 0 and the file is opened without append, which truncates it.
			if (codigo != HttpURLConnection.HTTP_PARTIAL) {
				desde = 0;
			}
			// The total is the offset plus what remains: resuming at 5000 with 3000 bytes left
			// gives 8000; an unknown length keeps the old size.
			if (con.getContentLength() > 0) {
				d.setSize(desde + con.getContentLength());
			}
			if (!empieza(d, desde)) {
				return;
			}
			// Creates the target folder if it does not exist.
			f.getParentFile().mkdirs();
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(f, desde > 0);
			long inicio = System.currentTimeMillis(), ultimo = inicio, ventana = inicio;
			long bytesUltimo = desde, bytesVentana = desde;
			byte[] buffer = new byte[8192];
			int n;
			// Stops at end of stream, when the state leaves downloading (stop or cancel), or when
			// this thread no longer owns the download.
			while ((n = in.read(buffer)) > 0 && d.getEstado() == Constants.STATE_DOWNLOADING && esActiva(d)) {
				out.write(buffer, 0, n);
				d.setDownloaded(d.getDownloaded() + n);
				long ahora = System.currentTimeMillis();
				// Progress and speed are refreshed at most once every mspf milliseconds; 2048
				// bytes over 1000 ms gives 2048 / 1.024 / 1000 = 2 KB/s.
				if (ahora - ultimo >= DescargaContainer.mspf) {
					// Bytes por milisegundo / 1.024 = KB/s
					d.setSpeed((d.getDownloaded() - bytesVentana) / 1.024 / (ahora - ventana),
							(d.getDownloaded() - bytesUltimo) / 1.024 / (ahora - ultimo));
					// Restarting the window after MAX_TIME_AVG_SPEED keeps the average speed
					// limited to recent traffic.
					if (ahora - ventana >= Constants.MAX_TIME_AVG_SPEED) {
						ventana = ahora;
						bytesVentana = d.getDownloaded();
					}
					ultimo = ahora;
					bytesUltimo = d.getDownloaded();
					d.setTime(ahora - inicio);
					// 2500 of 10000 bytes shows "25%"; with an unknown size the text is empty.
					DescargaContainer.update(this, d, d.getSize() > 0 ? d.getDownloaded() * 100 / d.getSize() + "%" : "");
					DescargaContainer.update(this, d);
				}
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			// String.valueOf turns a null message into "null", so error is never null after an
			// exception and the download is marked as failed.
			error = String.valueOf(e.getLocalizedMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
			// Runs on every exit, including the early return when empieza fails.
			termina(d, error);
		}
	}

	/** Si sigue en curso y nadie la ha parado, la descarga acaba completa o con error. */
	private synchronized void termina(Descarga d, String error) {
		// Only the owning worker finalizes; a stopped or cancelled download keeps the state it was
		// given.
		if (esActiva(d)) {
			activas.remove(d.getId());
			if (d.getEstado() == Constants.STATE_CONNECTING || d.getEstado() == Constants.STATE_DOWNLOADING) {
				if (error != null) {
					d.setProgreso(error);
					d.setEstado(Constants.STATE_DOWNLOAD_ERROR);
				} else {
					// On success the final size is the bytes actually received, which fixes a size
					// that was unknown or estimated.
					d.setSize(d.getDownloaded());
					d.setEstado(Constants.STATE_COMPLETE);
				}
				d.setSpeed(0, 0);
				cambia(d);
				d.notifica(this);
			}
		}
		// Always reschedules so a freed slot is filled.
		siguiente();
	}
}
