/*
 * Browser activity built on RemoteServer: it opens the intent's data URI, or a fixed start page
 * when there is none, and turns each download a page starts into a Descarga that it sends to Main.
 */
package com.dorderel.thedownloader.specific;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.dorderel.thedownloader.Constants;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.RemoteServer;
import com.dorderel.thedownloader.objects.Descarga;

/**
 * Navegador: abre la URI del intent, o la pagina de inicio, y manda a Main las descargas que empiece una pagina.
 */
public class Multipurpose extends RemoteServer {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra must be set before super.onCreate, which loads it.
		getIntent().putExtra("url", getIntent().getData() == null ? "http://www.google.com" : getIntent().getDataString());
		super.onCreate(savedInstanceState);
		web.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The name is guessed from the URL, Content-Disposition and MIME type; the current
				// page becomes the Referer, the download URL's cookies go along, and config and
				// autoStart are false, so the user must confirm the name.
				Descarga d = new Descarga(url, URLUtil.guessFileName(url, contentDisposition, mimetype), userAgent,
						contentLength, web.getUrl(), CookieManager.getInstance().getCookie(url), null, null, false, false, null);
				// The download travels to Main as a Serializable extra.
				startActivity(new Intent(Multipurpose.this, Main.class).putExtra(Constants.PARAM_DESCARGA, d));
			}
		});
	}
}
