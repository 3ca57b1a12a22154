/*
 * Activity with no screen of its own: it pulls every http or https link out of the shared text and
 * forwards them to Main as a string array, or shows a toast when there is none, and then always
 * finishes.
 */
package com.dorderel.thedownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recibe texto compartido y pasa a Main los enlaces http/https que contiene.
 */
public class ShareReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String texto = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		ArrayList<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("https?://\\S+").matcher(texto == null ? "" : texto);
		while (m.find()) {
			links.add(m.group());
		}
		if (links.isEmpty()) {
			Toast.makeText(this, "No links found", Toast.LENGTH_LONG).show();
		} else {
			startActivity(new Intent(this, Main.class).putExtra(Constants.PARAM_DESCARGAS, links.toArray(new String[0])));
		}
		finish();
	}
}
