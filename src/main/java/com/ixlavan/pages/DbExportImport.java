package com.ixlavan.pages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.os.Environment;

/**
 * Copies the app's database to and from <external storage>/<app_name>/<folder>/<fileName>.
 */
public class DbExportImport {

	private Context ctx;
	private File backupFile;

	public DbExportImport(Context ctx, String fileName, String folder) {
		this.ctx = ctx;
		backupFile = new File(Environment.getExternalStorageDirectory(),
				ctx.getString(R.string.app_name) + "/" + folder + "/" + fileName);
	}

	public boolean SdIsPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Copies the database file to the backup file; true on success. */
	public boolean exportDb() {
		backupFile.getParentFile().mkdirs();
		return copyWithDatabaseClosed(databaseFile(), backupFile);
	}

	/** Copies the backup file over the database file; the shared adapter then reads it. */
	public boolean restoreDb() {
		if (!backupFile.isFile())
			return false;
		return copyWithDatabaseClosed(backupFile, databaseFile());
	}

	private File databaseFile() {
		return ctx.getDatabasePath(DBAdapter.getDatabaseName());
	}

	/** The shared adapter is closed for the copy (so no journal is left aside) and opened again. */
	private boolean copyWithDatabaseClosed(File from, File to) {
		DBAdapter db = ((MyApplication) ctx.getApplicationContext()).getAdapter();
		db.close();
		try {
			new File(to.getPath() + "-wal").delete();
			new File(to.getPath() + "-shm").delete();
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			db.open();
		}
	}
}
