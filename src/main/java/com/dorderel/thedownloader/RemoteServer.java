/*
 * Activity that shows the page named by the "url" extra in a full-screen WebView with JavaScript
 * on; subclasses reach the view through the protected field.
 */
package com.dorderel.thedownloader;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Muestra en un WebView la pagina del extra "url".
 */
public class RemoteServer extends Activity {

	protected WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
