/*
 * Asks for the address of a JDownloader web interface in a dialog prefilled with the last saved
 * value; on OK it stores the address in preferences and in chosen and then runs the callback.
 */
package com.dorderel.thedownloader.utils.jdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.dorderel.thedownloader.Prefs;

/**
 * Eleccion del servidor de JDownloader: la direccion de su interfaz web.
 */
public class JDownloader {

	/** URL del servidor elegido. */
	public static String chosen = null;

	public static void chooseServer(final Activity activity, final Runnable onChosen) {
		final EditText direccion = new EditText(activity);
		direccion.setHint("http://host:port");
		direccion.setText(Prefs.getString(activity, "jdownloader", ""));
		new AlertDialog.Builder(activity).setTitle("JDownloader").setView(direccion)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed before the empty check and the save.
						String url = direccion.getText().toString().trim();
						// Empty input shows a toast, saves nothing and does not run onChosen.
						if (url.length() == 0) {
							Toast.makeText(activity, "Enter the address of the JDownloader web interface", Toast.LENGTH_LONG).show();
							return;
						}
						Prefs.put(activity, "jdownloader", url);
						chosen = url;
						onChosen.run();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
