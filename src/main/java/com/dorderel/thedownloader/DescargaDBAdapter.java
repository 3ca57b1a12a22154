/*
 * Stores each download as a row in a SQLite table that holds its list position and a
 * Java-serialized copy of the whole object. The row's autoincrement _id becomes the download's id.
 * The instance read methods need open to have been called first, and they share one query helper
 * that sorts by position, then by id. The static update and delete methods use the adapter held by
 * FasterDownloadsService instead, and getAdapter creates and opens that adapter on first use.
 */
package com.dorderel.thedownloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Guarda las descargas en SQLite: cada fila tiene su orden en la lista y la descarga serializada.
 */
public class DescargaDBAdapter {

	public static final String TAG = "DescargaDBAdapter";
	private static final String TABLA = "descargas";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DescargaDBAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "descargas.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// SQLite assigns _id, and reads copy it into the object, so the id stored inside
				// the blob never identifies the row.
				db.execSQL("CREATE TABLE " + TABLA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, orden INTEGER, datos BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Returns this so that construction and opening can be chained, as getAdapter does.
	 */
	public DescargaDBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/** Todas las descargas en su orden. */
	public ArrayList<Descarga> getDescargas() {
		return lee(null, null);
	}

	/** La descarga guardada con ese id, o null. */
	public Descarga getDescarga(long id) {
		ArrayList<Descarga> lista = lee("_id=?", new String[] { String.valueOf(id) });
		return lista.isEmpty() ? null : lista.get(0);
	}

	private ArrayList<Descarga> lee(String where, String[] args) {
		ArrayList<Descarga> lista = new ArrayList<Descarga>();
		// Sorting by orden and then _id keeps rows with equal positions in insertion order; column
		// 0 is _id and column 1 is the blob, matching getLong(0) and getBlob(1).
		Cursor c = db.query(TABLA, new String[] { "_id", "datos" }, where, args, null, null, "orden, _id");
		while (c.moveToNext()) {
			// A row whose blob fails to deserialize is logged and skipped, so the returned list
			// can be shorter than the table.
			try {
				Descarga d = (Descarga) new ObjectInputStream(new ByteArrayInputStream(c.getBlob(1))).readObject();
				// Overwrites whatever id was serialized with the real row id.
				d.setId(c.getLong(0));
				lista.add(d);
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
			}
		}
		c.close();
		return lista;
	}

	/**
	 * Guarda la descarga.
	 * @param nueva Si es true la inserta y le asigna su id; si no, actualiza la fila de su id.
	 */
	public static void updateDescarga(Context context, Descarga descarga, boolean nueva) {
		// Uses the service's shared adapter, not an instance passed in by the caller.
		SQLiteDatabase db = FasterDownloadsService.getAdapter(context).db;
		try {
			// The object is serialized in full; closing the stream flushes it before the bytes are
			// taken.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(descarga);
			out.close();
			ContentValues valores = new ContentValues();
			valores.put("orden", descarga.getOrder());
			valores.put("datos", bytes.toByteArray());
			if (nueva) {
				// The id from insert is set only after serialization, so the stored blob keeps the
				// earlier id; reads correct this from _id.
				descarga.setId(db.insert(TABLA, null, valores));
			} else {
				// Matches by id, so a download that was never inserted changes no row.
				db.update(TABLA, valores, "_id=?", new String[] { String.valueOf(descarga.getId()) });
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
		}
	}

	public static void deleteDescarga(Context context, Descarga descarga) {
		FasterDownloadsService.getAdapter(context).db.delete(TABLA, "_id=?", new String[] { String.valueOf(descarga.getId()) });
	}
}
