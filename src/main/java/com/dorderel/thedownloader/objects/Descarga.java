/*
 * Holds one download's source URL, request headers, credentials, target file, state and progress,
 * and DescargaDBAdapter serializes it whole into the database. FasterDownloadsService drives its
 * state and calls conecta to open the HTTP request, while Main uses pinta to fill a list row and
 * runConfig and auth to edit it through dialogs; save writes each edit back. Equality and the hash
 * code use only the database id, so a copy read from the database equals the object in memory.
 */
package com.dorderel.thedownloader.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorderel.thedownloader.BasicAuth;
import com.dorderel.thedownloader.Constants;
import com.dorderel.thedownloader.DescargaDBAdapter;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Una descarga: su origen, su archivo, su estado y su progreso.
 */
public class Descarga implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String TAG = "Descarga";

	/**
	 * id is the row id assigned on insert; a size of 0 or less means unknown length and shows as
	 * "?"; downloaded counts bytes written so far.
	 */
	private long id, size, downloaded, time;
	private int estado = Constants.STATE_IDLE, order;
	/**
	 * progreso holds the percentage text while downloading and the error message after a failure;
	 * getEstadoTexto shows it in those two states.
	 */
	private String url, name, progreso = "", userAgent, cookie, origin, username, password, target;
	/**
	 * Both speeds are in KB/s: speed averages over a window, and currentSpeed covers the last
	 * update interval.
	 */
	private double speed, currentSpeed;
	/**
	 * The service starts a download only when config or autoStart is true; config becomes true
	 * once runConfig confirms the name.
	 */
	private boolean config, autoStart, waiting;
	/**
	 * Transient, so it is not stored and reads back as 0.
	 */
	private transient long lastUpdate;

	/**
	 * @param target Carpeta donde se guarda; null para la de descargas.
	 */
	public Descarga(String url, String name, String userAgent, long size, String origin, String cookie,
			String username, String password, boolean config, boolean autoStart, String target) {
		this.url = url;
		// A null name falls back to "download".
		this.name = name == null ? "download" : name;
		this.userAgent = userAgent;
		this.size = size;
		this.origin = origin;
		this.cookie = cookie;
		this.username = username;
		this.password = password;
		this.config = config;
		this.autoStart = autoStart;
		// The default folder is resolved once here and then stored with the object.
		this.target = target != null ? target
				: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	public String getUrl() { return url; }
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public int getEstado() { return estado; }
	public void setEstado(int estado) { this.estado = estado; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public long getDownloaded() { return downloaded; }
	public void setDownloaded(long downloaded) { this.downloaded = downloaded; }
	public double getSpeed() { return speed; }
	public void setSpeed(double speed, double currentSpeed) { this.speed = speed; this.currentSpeed = currentSpeed; }
	public void setTime(long time) { this.time = time; }
	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
	public long getLastUpdate() { return lastUpdate; }
	public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }
	public void setProgreso(String progreso) { this.progreso = progreso; }
	public boolean isAutoStart() { return autoStart; }
	public boolean isConfig() { return config; }
	public void setWaiting(boolean waiting) { this.waiting = waiting; }
	public boolean isComplete() { return estado == Constants.STATE_COMPLETE; }

	/**
	 * The file depends on name, so a rename in runConfig changes which file is written and opened.
	 */
	public File getFile() {
		return new File(target, name);
	}

	public void borraArchivo() {
		// The result of delete is ignored, so a missing file is not an error.
		getFile().delete();
	}

	/** Vuelve la descarga al estado sin empezar. */
	public void inicializaDescarga(Context context) {
		// Keeps name, size and target; because downloaded becomes 0, the next run sends no Range
		// header and rewrites the file from the start.
		downloaded = 0;
		speed = currentSpeed = 0;
		progreso = "";
		estado = Constants.STATE_IDLE;
	}

	public void save(Context context) {
		// Always an update, never an insert, so the row must already exist, as the service's anade
		// ensures.
		DescargaDBAdapter.updateDescarga(context, this, false);
	}

	/** Vuelve a leer los datos guardados en la base de datos. */
	public void reload(Context context) {
		// Does nothing when no row has this id.
		Descarga d = FasterDownloadsService.getAdapter(context).getDescarga(id);
		if (d != null) {
			// url, origin, progreso, speeds and time are not copied back, so they keep their
			// in-memory values.
			name = d.name; size = d.size; downloaded = d.downloaded; estado = d.estado; order = d.order;
			config = d.config; autoStart = d.autoStart; waiting = d.waiting; target = d.target;
			username = d.username; password = d.password; cookie = d.cookie; userAgent = d.userAgent;
		}
	}

	public boolean equals(Object o) {
		// Two downloads not yet inserted both have id 0 and therefore compare equal.
		return o instanceof Descarga && ((Descarga) o).id == id;
	}

	public int hashCode() {
		// The long id is truncated to int; the same cast gives the notification id.
		return (int) id;
	}

	/** Abre la conexion con las cabeceras de la descarga, pidiendo desde el byte dado. */
	public HttpURLConnection conecta(long desde) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Connection is allowed 15 s, and each read 30 s.
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
		if (cookie != null) con.setRequestProperty("Cookie", cookie);
		if (origin != null) con.setRequestProperty("Referer", origin);
		// Basic credentials are sent only when a non-empty user name is set; the password may
		// still be null.
		if (username != null && username.length() > 0) {
			con.setRequestProperty("Authorization", "Basic " + BasicAuth.encode(username, password));
		}
		// Resuming from byte 1000 sends "bytes=1000-"; 0 or less sends no Range header, which asks
		// for the whole file.
		if (desde > 0) con.setRequestProperty("Range", "bytes=" + desde + "-");
		return con;
	}

	public String getEstadoTexto() {
		// Idle, cancelled and any unlisted state all show as "Waiting".
		switch (estado) {
		case Constants.STATE_COMPLETE: return "Complete";
		case Constants.STATE_DOWNLOAD_ERROR: return "Error: " + progreso;
		case Constants.STATE_STOPPED: return "Stopped";
		case Constants.STATE_CONNECTING: return "Connecting";
		case Constants.STATE_DOWNLOADING: return progreso;
		default: return "Waiting";
		}
	}

	public void pinta(Main main, Main.DescargaAdapter.ViewHolder holder) {
		holder.d = this;
		holder.nombre.setText(name);
		holder.descripcion.setText(getEstadoTexto());
		holder.downloaded.setText(Formatter.formatFileSize(main, downloaded));
		holder.total.setText(size > 0 ? Formatter.formatFileSize(main, size) : "?");
		holder.pb.setMax(100);
		// Integer percentage: 512 of 2048 bytes gives 25; an unknown size gives 0.
		holder.pb.setProgress(size > 0 ? (int) (downloaded * 100 / size) : 0);
		// The speed row is shown only while bytes are flowing.
		holder.linearSpeed.setVisibility(estado == Constants.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
		holder.speed.setText(Math.round(speed) + " KB/s");
		holder.currentSpeed.setText(Math.round(currentSpeed) + " KB/s");
	}

	/** Pide el nombre con el que se guarda; al aceptar queda configurada y empieza. */
	public void runConfig(final Activity activity) {
		// Only one configuration dialog is open at a time; Main keeps the dialog registered below.
		if (Main.isConfigShown()) {
			return;
		}
		final EditText nombre = new EditText(activity);
		nombre.setText(name);
		Main.setConfigShown(new AlertDialog.Builder(activity).setTitle(url).setView(nombre)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves config false, so the service keeps skipping the download
						// unless autoStart is set.
						name = nombre.getText().toString();
						config = true;
						save(activity);
						// Goes through DownloadConnector to the service's reanuda, which sets the
						// download back to idle and lets the scheduler start it now that config is
						// true.
						Main.service.reiniciaDescarga(Descarga.this);
					}
				}).setNegativeButton(android.R.string.cancel, null).show());
	}

	/** Pide usuario y contrasena para la autenticacion basica. */
	public void auth(final Context context) {
		LinearLayout campos = new LinearLayout(context);
		campos.setOrientation(LinearLayout.VERTICAL);
		final EditText user = new EditText(context), pass = new EditText(context);
		user.setHint("User");
		user.setText(username);
		pass.setHint("Password");
		pass.setText(password);
		// Masks the password as it is typed.
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		campos.addView(user);
		campos.addView(pass);
		new AlertDialog.Builder(context).setTitle(name).setView(campos)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Credentials are saved but the download is not restarted here.
						username = user.getText().toString();
						password = pass.getText().toString();
						save(context);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void open(Context context) {
		Uri uri = Uri.fromFile(getFile());
		// The extension is lowercased before the lookup, so "clip.MP4" is looked up as "mp4"; an
		// unknown extension leaves the type null.
		String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
		lanza(context, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, tipo), "No app can open " + name);
	}

	public static void recommendPlayer(Context context) {
		// Opens a store search for video players.
		lanza(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=video player")), "No store app found");
	}

	private static void lanza(Context context, Intent intent, String error) {
		// Checking resolveActivity first turns a missing handler into a logged message and a toast
		// instead of an exception.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			Log.e(TAG, "Error: " + error);
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
		} else {
			// NEW_TASK lets this start an activity from a context that is not an Activity, such as
			// the service.
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** Avisa de que la descarga ha terminado o ha fallado. */
	public void notifica(Context context) {
		// The icon depends on whether the download completed; tapping opens Main, and the cast id
		// lets removeNotification cancel this same notification.
		Notification n = new Notification.Builder(context).setContentTitle(name).setContentText(getEstadoTexto())
				.setSmallIcon(isComplete() ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Main.class), 0))
				.setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, n);
	}

	public void removeNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
	}
}
