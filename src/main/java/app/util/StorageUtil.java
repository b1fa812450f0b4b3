package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import app.callbacks.ActivityCallbacks;
import app.callbacks.StringIds;

import java.io.File;

/**
 * Static helpers for locating and creating the recordings folder; every caller in the recorder
 * screen asks for the public path, never the app-private one.
 */
public class StorageUtil implements ActivityCallbacks {

	
	/**
	 * The path where recordings are stored.
	 * @param context  the app context
	 * @param useAppFilesPath if true, use app private files dir, else use public path
	 * @return the default path for saving and storing recordings both internally  and externally.
	 */
	public static String getStorageDir(Context context, boolean useAppFilesPath) {
		String path;
		
		if (useAppFilesPath) {
			// use the app's private files dir
			path = context.getFilesDir().getAbsolutePath(); 
		} else {
			// Concatenating a File with a String uses its path text, so this yields "<external
			// root>/MyRecordings" with no trailing slash; callers add "/" before a filename.
			path = Environment.getExternalStorageDirectory() + "/MyRecordings";
		}
	    return path;
	}
	
	
	/**
	 * Shows at most one toast: none when the folder exists or is created, an access error when
	 * creation fails, or a not-mounted error when there is no external storage.
	 */
	public static void verifyAppFolder(final Context context) {
		boolean result;
		int resId;
		
		// if external storage is mounted, create the recordings folder there
		if (isExternalStorageMounted()) {
			// Only attempted when mounted, because the folder lives under the external storage
			// root.
			result = createAppFolder(context);
			if (result)
				return;
			Resources res = context.getResources();
			resId = StringIds.unable_to_access_app_folder;
			ToastHelper.showToast(res.getString(resId), true, context);
			
		} else {
			Resources res = context.getResources();
			resId = StringIds.external_storage_is_not_mounted;
			ToastHelper.showToast(res.getString(resId), true, context);
		}
	}
	

	/**
	 * 
	 * @return true if external directories are available and at this point
	 */
	public static boolean isExternalStorageMounted() {
		boolean status = false;
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			status = true;
		} else {
			status = false;
		}
		return status;
	}

	
	/**
	 * Creates the recordings folder on external storage if it does not exist yet.
	 * 
	 * @param context
	 * @return true if the folder exists or was created
	 */
	public static boolean createAppFolder(Context context) { 
		// Starts true so an already existing folder reports success without calling mkdirs.
		boolean wasCreated = true;
		// The returned cache dir is discarded; the call has no effect on the result.
		context.getApplicationContext().getCacheDir();
		String path = getStorageDir(context, false);
		File folder = new File(path);
		if (!folder.exists()) {
			// mkdirs also creates missing parents and returns false if the folder could not be
			// made.
			wasCreated = folder.mkdirs();
		}
		return wasCreated;
	}
	
	
}
