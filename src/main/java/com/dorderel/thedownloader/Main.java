/*
 * Main screen of the downloader: it lists each Descarga held by DescargaContainer, offers actions
 * on each one and turns incoming intents into new downloads. On creation it starts and binds
 * FasterDownloadsService through the static DownloadConnector, then passes the launching intent to
 * processNewIntentDownload, which onNewIntent and onResume call again with a guard against
 * handling the same extras twice. While the activity is resumed, a background thread waits for the
 * connector and registers an update listener that refreshes the list on the UI thread; onPause and
 * onDestroy remove that listener. Each list refresh recounts completed, downloading and stopped
 * items, and those counts decide which bulk actions the options menu shows.
 */
package com.dorderel.thedownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.services.DownloadConnector;
import com.dorderel.thedownloader.services.FasterDownloadsService;
import com.dorderel.thedownloader.specific.Multipurpose;
import com.dorderel.thedownloader.utils.jdownloader.JDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Main extends SherlockActivity {
	
	public static final String TAG = "TheDownloader";
	private DescargaAdapter adapter = null;
	
	public static boolean running = false;
	/**
	 * Static, so every Main instance and the listener thread share one connection object; onCreate
	 * binds it and onDestroy unbinds it.
	 */
	public static final DownloadConnector service = new DownloadConnector();
	/**
	 * Per-state counts recomputed by DescargaAdapter.notifyDataSetChanged; getMenu and
	 * onCreateOptionsMenu read them to decide which bulk actions appear.
	 */
	private int paused = 0, downloading = 0, completed = 0;
	/**
	 * Extras of the last intent that was turned into downloads, kept so that a repeated call with
	 * the same intent is ignored.
	 */
	private Bundle lastExtras = null;
	private static Dialog configShown = null;
	/**
	 * Reassigned in onResume; configListener hands this instance to runConfig.
	 */
	private Main main = this;
	
	/**
	 * Reports false when no dialog has been registered, so callers need no null check.
	 */
	public static boolean isConfigShown() {
		return configShown == null ? false : configShown.isShowing();
	}

	public static void setConfigShown(Dialog configShown) {
		Main.configShown = configShown;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);// Makes the new intent permanent
		processNewIntentDownload(intent);
	}

	/**
	 * Accepts either a single serialized Descarga or an array of link strings, and handles both if
	 * both keys are present.
	 */
	private void processNewIntentDownload(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			String lastUrl = "", newUrl = "";
			try {// Skip an intent that was already processed
				if (lastExtras != null) {
					Descarga d = (Descarga) lastExtras
							.getSerializable(Constants.PARAM_DESCARGA);
					// With no single Descarga, the link array becomes a string such as "[a, b]",
					// so link lists are compared by content.
					lastUrl = d != null ? d.getUrl() : Arrays.toString(lastExtras.getStringArray(Constants.PARAM_DESCARGAS));
				}
				if (intent.getExtras() != null) {
					Descarga d = (Descarga) intent.getExtras()
							.getSerializable(Constants.PARAM_DESCARGA);
					newUrl = d != null ? d.getUrl() : Arrays.toString(intent.getExtras().getStringArray(Constants.PARAM_DESCARGAS));
				}
				// Example: onResume calls this with the same intent that onCreate already handled,
				// both sides give the same URL, and the call returns without adding anything. On
				// the very first call lastUrl is still "", so anything proceeds.
				if (lastUrl.equals(newUrl)) {
					return;
				} else {
					lastExtras = intent.getExtras();
				}
			} catch (Exception e) {
				// A failure while comparing is only logged; processing continues below, so that
				// intent is not deduplicated.
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			Bundle extras = intent.getExtras();
			if (extras.containsKey(Constants.PARAM_DESCARGA)) {// A new single download
				Descarga d = (Descarga) extras
						.getSerializable(Constants.PARAM_DESCARGA);

				// Before the service is bound, the download is queued in the connector, and the
				// listener lets the connector ask for configuration later through this activity.
				if (!service.isConnected()) {
					service.setOnConfigurationNeededListener(configListener);
					service.addPlannedDownload(d);
				} else if (!service.isAdded(d)) {
					service.addSingleDownload(this, d);
					if (!d.isAutoStart() && !d.isConfig()) {
						d.runConfig(this);
					}
				}
			}
			
			if (extras.containsKey(Constants.PARAM_DESCARGAS)) {// A list of links
				String[] links = extras.getStringArray(Constants.PARAM_DESCARGAS);
				String origin = extras.getString(Constants.PARAM_ORIGIN), cookie = extras
						.getString(Constants.PARAM_COOKIE);
				// Each link becomes a download named after its last URL path segment. It shares
				// the intent's origin and cookie. A link that throws is logged, and the loop moves
				// on to the next one.
				for (String s : links) {
					try {
						Uri uri = Uri.parse(s);
						service.addSingleDownload(this, s,
								uri.getLastPathSegment(), null, 0L, origin,
								cookie, null, null, false, true, null);
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ABConfig.config(this);
		
		Log.i(TAG, "StartService");
		// Starting the service keeps it running apart from this activity's binding; the bind then
		// connects the shared connector to it.
		startService(new Intent(this, FasterDownloadsService.class));
		Intent intent = new Intent(this,
				FasterDownloadsService.class); 
		bindService(intent,
				service, Context.BIND_AUTO_CREATE);

		ListView lista = (ListView) findViewById(R.id.list);
		adapter = new DescargaAdapter();
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, final long id) {
				// Any tap on a row opens the action chooser for that download.
				muestraOpciones(adapter.getItem(position));

			}
		});

		final LinearLayout linearPopup = (LinearLayout) findViewById(R.id.linearPopup);
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		Button btnHide = (Button) findViewById(R.id.btnHide);
		// The popup is set to GONE only when the hide animation ends, so the animation stays
		// visible until it finishes.
		btnHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation hide = AnimationUtils.loadAnimation(Main.this,
						R.anim.progress_hide);
				hide.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						linearPopup.setVisibility(View.GONE);
					}
				});
				linearPopup.startAnimation(hide);
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearPopup.setVisibility(View.GONE);
				Intent intent = new Intent(Main.this, Multipurpose.class);
				intent.setData(Uri.parse("http://www.google.com"));
				startActivity(intent);
			}
		});

		ImageButton jd = (ImageButton) findViewById(R.id.jd);
		jd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Runnable reads JDownloader.chosen at the moment it runs and passes that
				// value to RemoteServer as the "url" extra.
				JDownloader.chooseServer(Main.this, new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(Main.this, RemoteServer.class);
						i.putExtra("url", JDownloader.chosen);
						startActivity(i);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
			}

		});

		// Handles the launching intent after the adapter exists; onResume calls this again, and
		// the lastExtras check keeps that second call from adding duplicates.
		processNewIntentDownload(getIntent());
	}

	/**
	 * Refreshes the whole list rather than one row. The overridden invalidateOptionsMenu then
	 * rebuilds the menu only if its item list changed.
	 */
	public void update(Descarga d) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		invalidateOptionsMenu();
	}

	private void addListener() {
		// Runs on a separate thread because waiting for the connector blocks, and the UI thread
		// must not wait.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!service.isConnected()) {
						// Blocks until the service connection is made when it is not connected
						// yet.
						service._wait();
					}
					Log.i(TAG, "Connector connected");
					
					if (!running) {// Paused before the connection: onResume adds it again
						return;
					}
					service.setOnUpdateListener(new FasterDownloadsService.OnUpdateListener() {

						@Override
						public void onUpdate(final Descarga d) {
							// Service updates are posted to the UI thread so that update() touches
							// views there.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Main.this.update(d);
								}
							});
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void removeListener() {
		if (service != null) {
			service.setOnUpdateListener(null);
		}
	}
	
	public Main getInstance() {
		return this;
	}

	/**
	 * Used for downloads planned before the service connected; configuration opens on the current
	 * Main stored in main.
	 */
	private final DownloadConnector.OnConfigurationNeededListener configListener = new DownloadConnector.OnConfigurationNeededListener() {

		@Override
		public void onConfigurationNeeded(Descarga d) {
			d.runConfig(main);
		}
	};

	/**
	 * Chooses by state: an unconfigured download reopens its configuration, a complete one offers
	 * R.array.actions_complete and any other offers R.array.actions. The which indices below must
	 * follow the order of entries in those arrays.
	 */
	private void muestraOpciones(final Descarga d) {
		if (!d.isConfig()) {Log.i(TAG, "No config yet. Showing.");
			d.runConfig(this);
		} else if (d.isComplete()) {Log.i(TAG, "Complete");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_action).setItems(
					R.array.actions_complete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {//open
								open(d);
							} else if (which == 1) {// clear
								clear(d);
							} else if (which == 2) {// cancel
								cancel(d);
							} else if (which == 3) {//delete file and restart
								delete_and_restart(d);
							} else if (which == 4) {// restart
								restart(d);
							} else if (which == 5) {// auth
								auth(d);
							}
						}
					});
			builder.create().show();
		} else {Log.i(TAG, "Incomplete");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_action).setItems(R.array.actions,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {//open
								open(d);
							} else if (which == 1) {// restart
								restart(d);
							} else if (which == 2) {//stop
								stop(d);
							} else if (which == 3) {//delete file and restart
								delete_and_restart(d);
							} else if (which == 4) {// cancel
								cancel(d);
							} else if (which == 5) {// auth
								auth(d);
							}
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "OnResume");
		main = this;
		// Set before addListener so the listener thread's running check passes.
		setRunning(true);
		addListener();
		
		// Covers intents delivered while paused; already handled extras are skipped.
		processNewIntentDownload(getIntent());
		try {
			DescargaContainer.reloadDescargas(this);
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		// Reloading the container first means the recount and menu refresh in notifyDataSetChanged
		// see the stored state.
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		removeListener();
		setRunning(false);
		// Releases the binding made in onCreate; the started service keeps running.
		unbindService(service);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cleared first, so a listener thread still waiting for the connector returns without
		// registering.
		setRunning(false);
		removeListener();
		super.onPause();
	}

	protected static void setRunning(boolean val) {
		running = val;
	}

	/**
	 * The download's notification is cleared before the service restarts it.
	 */
	public void restart(final Descarga d) {
		d.removeNotification(this);
		service.reiniciaDescarga(d);
	}
	
	/**
	 * The download is first stopped and its file removed, then the download is reloaded, its time
	 * reset to 0 and restarted from scratch.
	 */
	private void delete_and_restart(final Descarga d) {
		d.inicializaDescarga(this);
		stop(d);
		d.borraArchivo();
		d.save(Main.this);
		//Wait for file to be deleted
		File f = d.getFile();
		// Retries the delete every 100 ms while the file exists, and gives up as soon as a delete
		// call reports failure.
		while (f.exists()) {
			try {
				if (!f.delete()) {
					break;
				}
				Thread.sleep(100);
			} catch (Exception e) {e.printStackTrace();}
		}
		d.reload(this);
		d.setTime(0);
		d.inicializaDescarga(this);
		service.reiniciaDescarga(d);
	}

	private void stop(Descarga d) {
		// Marked as waiting before the service stops it, after its notification is removed.
		d.setWaiting(true);
		d.removeNotification(this);
		service.paraDescarga(d);
	}

	private void cancel(Descarga d) {
		d.removeNotification(this);
		service.cancelaDescarga(d);
	}

	private void open(Descarga d) {
		d.open(this);
	}

	private void clear(Descarga d) {
		d.removeNotification(this);
		service.clean(d);
	}

	private void auth(Descarga d) {
		d.auth(this);
	}

	/**
	 * Item IDs of the last built menu; invalidateOptionsMenu compares against this to skip
	 * rebuilds.
	 */
	int[] lastMenu = new int[0];

	/**
	 * Collects IDs under the same conditions and in the same order as onCreateOptionsMenu adds
	 * items. Example: one completed download and nothing else gives CLEAN_COMPLETED, BROWSE, ADD,
	 * SIMUL, GET_VIDEO_PLAYER.
	 */
	private int[] getMenu() {
		ArrayList<Integer> temp = new ArrayList<Integer>();
		if (completed > 0) {
			temp.add(MENU_CLEAN_COMPLETED);
		}
		if (paused > 0) {
			temp.add(MENU_RESUME_ALL);
		}
		if (downloading > 0) {
			temp.add(MENU_STOP_ALL);
		}
		if (downloading + paused > 0) {
			temp.add(MENU_CANCEL_ALL);
		}
		temp.add(MENU_BROWSE);
		temp.add(MENU_ADD);
		temp.add(MENU_SIMUL);
		temp.add(MENU_GET_VIDEO_PLAYER);
		int men[] = new int[temp.size()];
		if (men.length == lastMenu.length) {
			int len = temp.size();
			for (int i = 0; i < len; i++) {
				men[i] = temp.get(i);
			}
			return men;
		} else {
			return men;
		}
	}
	
	@Override
	public void invalidateOptionsMenu() {
		// Compares the new ID list with lastMenu element by element. If both match in length and
		// order, nothing happens; otherwise lastMenu is replaced and the framework rebuilds the
		// menu through onCreateOptionsMenu.
		int menu[] = getMenu();
		if (menu.length == lastMenu.length) {
			int len = menu.length;
			boolean igual = true;
			for (int i = 0; igual && i < len; i++) {
				if (igual && lastMenu[i] == menu[i]) {
					igual = true;
				} else {
					igual = false;
				}
			}
			if (igual) {
				return;
			}
		}
		lastMenu = menu;
		super.invalidateOptionsMenu();
	}

	/**
	 * These IDs are both menu item IDs and switch labels in onOptionsItemSelected, so each must
	 * stay distinct.
	 */
	private static final int MENU_CANCEL_ALL = 0, MENU_RESUME_ALL = 1,
			MENU_STOP_ALL = 2, MENU_CLEAN_COMPLETED = 3,
			MENU_SIMUL = 5, MENU_ADD = 6, MENU_BROWSE = 7, MENU_GET_VIDEO_PLAYER = 8;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The state-dependent items appear only when the counters say they apply, such as Resume
		// all for at least one stopped download.
		if (completed > 0) {
			menu.add(Menu.NONE, MENU_CLEAN_COMPLETED, Menu.NONE,
					R.string.clean_completed).setIcon(R.drawable.clean)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (paused > 0) {
			menu.add(Menu.NONE, MENU_RESUME_ALL, Menu.NONE, R.string.restart_all)
					.setIcon(R.drawable.play).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (downloading > 0) {
			menu.add(Menu.NONE, MENU_STOP_ALL, Menu.NONE, R.string.stop_all)
					.setIcon(R.drawable.stop).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (downloading + paused > 0) {
			menu.add(Menu.NONE, MENU_CANCEL_ALL, Menu.NONE, R.string.cancel_all)
					.setIcon(R.drawable.cancel).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// The always-present items use group 1; Add, Simultaneous and Get video player are placed
		// in the secondary category.
		menu.add(1, MENU_BROWSE, Menu.NONE, R.string.open_browser).setIcon(
				R.drawable.browser).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_ADD, Menu.CATEGORY_SECONDARY, R.string.add).setIcon(
				R.drawable.add).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_SIMUL, Menu.CATEGORY_SECONDARY, R.string.simultaneous)
				.setIcon(R.drawable.network).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_GET_VIDEO_PLAYER, Menu.CATEGORY_SECONDARY, R.string.get_video_player)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {

		case MENU_CANCEL_ALL:
			service.cancelAll();
			break;
		case MENU_RESUME_ALL:
			service.resumeAll();
			break;
		case MENU_STOP_ALL:
			service.stopAll();
			break;
		case MENU_CLEAN_COMPLETED:
			service.cleanCompleted();
			break;
		case MENU_SIMUL:
			// Dialog for the maximum number of simultaneous downloads, stored in the
			// "max_downloads" preference with a default of 2.
			final Dialog d = new Dialog(this, R.style.FondoTransparente);
			d.setContentView(R.layout.concurrent);
			final TextView tvCurrent = (TextView) d.findViewById(R.id.current);
			final TextView tvSelected = (TextView) d
					.findViewById(R.id.selected);
			final SeekBar seek = (SeekBar) d.findViewById(R.id.seek);
			final int current = Prefs.getInt(getBaseContext(), "max_downloads",
					2);
			// The "%s" in the string resources is replaced with the number itself.
			tvCurrent.setText(getString(R.string.current).replace("%s",
					current + ""));
			seek.setProgress(current);
			tvSelected.setText(getString(R.string.selected).replace("%s",
					seek.getProgress() + ""));

			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Moving the bar to 0 snaps it back to 1, so at least one download is allowed;
					// that snap calls this listener again with 1, and that call updates the
					// labels.
					if (progress == 0) {
						seekBar.setProgress(1);
					} else {
						tvCurrent.setText(getString(R.string.current).replace(
								"%s", current + ""));
						tvSelected.setText(getString(R.string.selected)
								.replace("%s", seek.getProgress() + ""));
					}
				}
			});
			((Button) d.findViewById(R.id.btnSave))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							// The value is written only when Save is pressed; closing the dialog
							// another way keeps the old limit.
							Prefs.put(getBaseContext(),
									"max_downloads", seek.getProgress());
						}
					});
			d.show();

			break;
		case MENU_ADD:
			final Dialog di = new Dialog(this, R.style.FondoTransparente);
			di.setContentView(R.layout.add_links);
			((Button) di.findViewById(R.id.btnSave))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							di.dismiss();
							String text = ((EditText) di.findViewById(R.id.links))
									.getText().toString();
							// Non-empty text goes to ShareReceiver as EXTRA_TEXT, the same way
							// shared text arrives; a failed launch is only logged.
							if (text.length() > 0) {
								Intent intent = new Intent(Main.this,ShareReceiver.class);
										intent.putExtra(Intent.EXTRA_TEXT, text);
								try{
									startActivity(intent);
								} catch(Exception e) {
									Log.e(TAG, "Error: "+e.getLocalizedMessage());
									e.printStackTrace();
								}
							}
						}
					});
			di.show();
			break;
		case MENU_BROWSE:
			Intent intent = new Intent(this, Multipurpose.class);
			startActivity(intent);
			break;
		case MENU_GET_VIDEO_PLAYER:
			Descarga.recommendPlayer(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads DescargaContainer on each call instead of caching, so the rows always match the
	 * container's current list.
	 */
	public class DescargaAdapter extends BaseAdapter {

		public static final String TAG = "DescargaAdapter";
		/**
		 * Counter that gives each newly inflated row's holder its own sequential id.
		 */
		int i = 0;

		@Override
		public int getCount() {
			return DescargaContainer.getDescargas(getBaseContext()).size();
		}

		@Override
		public Descarga getItem(int position) {
			return DescargaContainer.getDescargas(getBaseContext()).get(position);
		}

		@Override
		public long getItemId(int position) {
			try {
				return DescargaContainer.getDescargas(getBaseContext()).get(position).getId();
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			// -1 is returned when the position cannot be read from the container.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			Descarga item = getItem(position);

			// Inflates and looks up the row's views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (v == null) {
				v = View.inflate(Main.this, R.layout.row_descarga, null);
				holder = new ViewHolder();
				holder.id = i++;
				holder.nombre = getNombre(v);
				holder.descripcion = getDescripcion(v);
				holder.downloaded = getDownloaded(v);
				holder.speed = getSpeed(v);
				holder.currentSpeed = (TextView) v.findViewById(R.id.tvCurSpeed);
				holder.tv1 = (TextView) v.findViewById(R.id.textView1);
				holder.tv2 = (TextView) v.findViewById(R.id.textView2);
				holder.linearSpeed = (LinearLayout) v.findViewById(R.id.linearSpeed);
				holder.total = getTotal(v);
				holder.pb = getPB(v);
				holder.linearThreads = (LinearLayout) v
						.findViewById(R.id.linearThreads);
				holder.linearFila = (LinearLayout) v.findViewById(R.id.linearFila);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			v.setTag(holder);

			// The Descarga fills the holder's views itself, so row layout logic lives in
			// Descarga.pinta.
			item.pinta(Main.this, holder);

			return v;
		}

		public TextView getNombre(View v) {
			return (TextView) v.findViewById(R.id.txtNombre);
		}

		public TextView getDescripcion(View v) {
			return (TextView) v.findViewById(R.id.tvDescripcion);
		}

		public TextView getDownloaded(View v) {
			return (TextView) v.findViewById(R.id.tvDownloaded);
		}

		public TextView getSpeed(View v) {
			return (TextView) v.findViewById(R.id.tvAvgSpeed);
		}

		public TextView getTotal(View v) {
			return (TextView) v.findViewById(R.id.tvTotal);
		}

		public ProgressBar getPB(View v) {
			return (ProgressBar) v.findViewById(R.id.progress);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Old counts are kept so the menu is refreshed only when a count actually changed.
			int oldC = completed, oldD = downloading, oldP = paused;
			completed = downloading = paused = 0;
			ArrayList<Descarga> lista = DescargaContainer.getDescargas(Main.this);
			// The popup in linearPopup is hidden as soon as at least one download exists.
			if (lista.size() > 0) {
				LinearLayout linearPopup = (LinearLayout) findViewById(R.id.linearPopup);
				linearPopup.setVisibility(View.GONE);
			}
			// Only downloading items add to the speed. Example: two at 120.4 and 80.3 sum to
			// 200.7, and the title shows 201 KB/s.
			double velocidad = 0;
			for (Descarga d : lista) {
				switch (d.getEstado()) {
				case Constants.STATE_COMPLETE:
					completed++;
					break;
				case Constants.STATE_DOWNLOADING:
					downloading++;
					velocidad += d.getSpeed();
					break;
				// Other states are not counted in any of the three totals.
				case Constants.STATE_STOPPED:// paused
					paused++;
					break;
				}
			}
			if (velocidad > 0) {
				getSupportActionBar().setTitle(
						getString(R.string.speed) + " "
								+ Math.round(velocidad) + " KB/s");
			} else {
				getSupportActionBar().setTitle(getString(R.string.app_name));
			}
			// invalidateOptionsMenu is posted to the UI thread when any of the three counts
			// changed.
			if (oldC != completed || oldD != downloading || oldP != paused) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		}

		/**
		 * Caches a row's views so getView skips repeated findViewById lookups on recycled rows.
		 */
		public class ViewHolder {
			public Descarga d;
			public int id;
			public TextView nombre, descripcion, downloaded, speed, currentSpeed, tv1, tv2;
			public LinearLayout linearSpeed;
			public TextView total;
			public ProgressBar pb;
			public LinearLayout linearThreads, linearFila;
		}

		/**
		 * Asks the service to remove the download at that list position.
		 */
		public void onRemove(int which) {
			service.removeItem(getItem(which));
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Use a 32-bit window format
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
