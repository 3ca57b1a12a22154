package com.dorderel.thedownloader;

import android.content.Context;
import android.util.Log;

import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.services.DownloadConnector;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.util.ArrayList;

public class DescargaContainer {
	
	public static final String TAG = "DescargaContainer";
	
	private static ArrayList<Descarga> descargas = null;
	
	/** Last update timestamp */
	private static long lastUpdate=0;

	/** Frames per second*/
	public static final int fps = 2;
	/** Millis per frame */
	public static final int mspf = 1000/fps;
	/** Millis per notification */
	public static final int mspn = 1000*3/fps;
	
	/** Connector to the downloads service. */
	public static DownloadConnector connector=null;
	
	public static void setConnector(DownloadConnector connector) {
		DescargaContainer.connector=connector;
	}
	
	public static void removeConnector() {
		connector=null;
	}
	
	public static ArrayList<Descarga> getDescargas(Context mContext) {
		
		if (descargas==null) {

			// The list is assigned before rewriteOrder, so the update() calls inside it get this
			// list back instead of reloading.
			descargas=FasterDownloadsService.getAdapter(mContext).getDescargas();
            rewriteOrder(mContext);
		}
		
		return descargas;
	}

    /**
     * Re-write the current order into the db.
     */
    private static void rewriteOrder(Context context) {
        // Order becomes the list index (0, 1, 2...). Each write goes through update(), so one
        // skipped by the 500 ms throttle is not persisted here.
        for (int i=0;i<descargas.size();i++){
            descargas.get(i).setOrder(i);
            DescargaContainer.update(context, descargas.get(i));
        }
    }
	
	/**
	 * Recargar las descargas de la base de datos. Usado para actualizar
	 * los datos cuando se actualiza alguna propiedad aparte de la lista
	 * (eliminar, reordenar, aadir...));
	 * @param mContext Context to use.
	 */
	public static void reloadDescargas(Context mContext) {
		
		// Replaces the cached list with a fresh database read. Order is not rewritten.
		DescargaDBAdapter descargaDBHelper = new DescargaDBAdapter(mContext);
		descargaDBHelper.open();
		
		descargas = descargaDBHelper.getDescargas();
		
		descargaDBHelper.close();
		
		updated(false);
		
	}
	
	/** Notify the updated data to all connected UIs. */
	public static void updated(boolean force) {
		
		if (connector==null) {
			try {
				// Falls back to Main.service when no connector was set.
				connector=Main.service;
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		
		/* Notify changes to all clients connected */
		if (connector!=null&&connector.isConnected()) {
			try {
				// Unless forced, clients are notified at most once every mspf (500 ms).
				if (force || System.currentTimeMillis()-lastUpdate>mspf) {
					connector.updated();
					lastUpdate=System.currentTimeMillis();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (connector==null) {
			Log.i(TAG, "Null connector");
		} else {
			Log.i(TAG, "Connector offline");
		}
	}

	/**
	 * Actualizar el objeto de la descarga descargando las variables dinmicas.
	 */
	public static void update(final Context mContext, final Descarga descarga) {
		
		/* Solo actualizar una vez cada mspf milisegundos. */
		if (System.currentTimeMillis()-descarga.getLastUpdate()<mspf) {
			// lastUpdate is only set after the background write finishes, so calls before that
			// point pass this check.
			return;
		}
		
		boolean actualizado=false;
		boolean encontrado=false;
		
		ArrayList<Descarga> descargas=getDescargas(mContext);
		
		/* Buscar la descarga con el mismo ID y actualizarla. */
		for(int i=0;i<descargas.size()&&!encontrado;i++){
			
			encontrado=descarga.equals(descargas.get(i));
			if (encontrado) {
				
				// A size of zero or less keeps the size already held in memory.
				if(descarga.getSize()<=0) {
					// Usar el tamao de la descarga que ya tena en memoria.
					descarga.setSize(descargas.get(i).getSize());
				}
				
				// Reemplazar la descarga por la ms actual.
				descargas.set(i, descarga);
				actualizado=true;
			}
		}

		/* Guardar descarga en la base de datos. */
		new Thread(new Runnable() {

			@Override
			public void run() {
				DescargaDBAdapter.updateDescarga(mContext, descarga, false);
				descarga.setLastUpdate(System.currentTimeMillis());
			}

		}).start();

		// Clients are notified only when an entry was replaced.
		if (actualizado) {
			updated(false);
		}
	}
	
	/**
	 * Actualizar el objeto de la descarga descargando las variables dinmicas.
	 * @param mContext Contexto en el cual se est ejecutando.
	 * @param descarga Descarga a actualizar.
	 * @param force Si es true descarga la informacin sin importar el tiempo pasado desde la ltima actualizacin.
	 */
	public static void update(final Context mContext, final Descarga descarga, final boolean force) {
		

		/* Solo actualizar una vez cada mspf milisegundos. */
		if (System.currentTimeMillis()-descarga.getLastUpdate()<mspf && !force) {
			return;
		}
		
		boolean encontrado=false;
		
		/* Buscar la descarga con el mismo ID y actualizarla. */
		ArrayList<Descarga> descargas=getDescargas(mContext);
		
		for(int i=0;i<descargas.size()&&!encontrado;i++){
			
			encontrado=descarga.equals(descargas.get(i));
			if (encontrado) {
				
				if(descarga.getSize()<=0) {
					// Usar el tamao de la descarga que ya tena en memoria.
					descarga.setSize(descargas.get(i).getSize());
				}
				
				// Reemplazar la descarga por la ms actual.
				descargas.set(i, descarga);
				updated(force);
			}
		}

		/* Guardar descarga en la base de datos. */
		new Thread(new Runnable() {

			@Override
			public void run() {
				DescargaDBAdapter.updateDescarga(mContext, descarga, false);
			}

		}).start();
	}
	
	/**
	 * Actualizar el progreso de una descarga en memoria y en la lista.
	 * @param mContext Contexto en el que se ejecuta.
	 * @param descarga Descarga a actualizar.
	 * @param progreso Cdigo de progreso en texto plano.
	 */
	public static void update(Context mContext, Descarga descarga, String progreso) {
		
		descarga.setProgreso(progreso);
		
		boolean encontrado=false;
		
		ArrayList<Descarga> descargas = getDescargas(mContext);

		for(int i=0;i<descargas.size()&&!encontrado;i++){
			
			encontrado=descarga.equals(descargas.get(i));
			if (encontrado) {
				
				descargas.set(i, descarga);
				updated(false);
			}
		}
		
		// La descarga se ha eliminado de las descargas, pararla.
		if (!encontrado) {
			// A download missing from the list is marked cancelled, so its work can stop.
			descarga.setEstado(Constants.STATE_CANCELLED);
		}
	}
	
}
