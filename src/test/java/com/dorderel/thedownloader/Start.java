package com.dorderel.thedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorderel.thedownloader.objects.Descarga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * Starts the app with Robolectric as its host (see README): the links in -Dlinks are shared with ShareReceiver, Main
 * is opened with the intent that it starts, and once the downloads end each row is printed with its file.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		File downloads = new File(System.getProperty("downloads", "target/downloads")).getAbsoluteFile();
		ShadowEnvironment.setExternalStoragePublicDirectory(downloads.toPath());
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, System.getProperty("links", ""));
		Robolectric.buildActivity(ShareReceiver.class, share).setup();
		Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (toMain == null) {
			System.out.println("No links to download");
			return;
		}
		Main main = Host.open(toMain).get();
		Host.waitFor(Host::allEnded, 600000);
		List<Descarga> list = DescargaContainer.getDescargas(main);
		for (int i = 0; i < list.size(); i++) {
			System.out.println(Host.row(main, i) + " -> " + list.get(i).getFile());
		}
	}
}
