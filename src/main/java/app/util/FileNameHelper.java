package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import app.callbacks.ActivityCallbacks;
import app.callbacks.StringIds;

import java.io.File;

/**
 * Helper class for various build file/path/format helper methods
 */
public class FileNameHelper implements ActivityCallbacks {
	

	/**
	 * 
	 * @param filename	just name of the file with no extension
	 * @param path	 root folder where file is assumed to be
	 * @return the filename prefixed with the path if one is given, or null if filename is empty
	 */
	public static String buildPath(String filename, String path) {
		// Stays null for a null or empty filename, which callers treat as "no filename entered".
		String filePath = null;

		if (isNonEmpty(filename)) {
			filePath = filename;
			// A null path returns the bare filename; an empty path would give "/name".
			if (path != null) {
				filePath = path + "/" + filename;
			}
		}
		return filePath;

	}


	/**
	 * Only null and zero length count as empty; a string of spaces is non-empty.
	 */
	public static boolean isNonEmpty(String s) {
		boolean nonEmpty = s != null && s.length() != 0;
		return nonEmpty;
	}


	public static String getFileName(String filePath) {
		int slash_pos;
		String filename;

		// With no slash the whole path is the name, so "a/b.wav" and "b.wav" both give "b.wav".
		slash_pos = filePath.lastIndexOf("/");

		if (slash_pos != -1) {
			// Step past the slash; a trailing slash yields "" because substring at the length is
			// empty.
			slash_pos++;
			filename = filePath.substring(slash_pos);
		} else {
			filename = filePath;
		}
		return filename;
	}
	
	
	/**
	 * Based on the file name, determine playback file audio format.
	 * @param context
	 * @param filename
	 * @return file format, or -1 if the format could not be determined
	 */
	public int getFormatFromName(Context context, String filename) {
		// Shows the invalid-filename toast itself, so callers only need to check for -1.
		int inputFormat = getFormatFromExtension(filename);
		if (inputFormat == -1) {
			String msg = context.getResources().getString(StringIds.main_please_enter_a_valid_filename);
			ToastHelper.showToast(msg, true, context);
		}
		return inputFormat;
	}

	
	/**
	 * Format codes here are 0=3gp, 1=mp4, 2=amr, 3=wav, 4=pcm; addExtension, showFormatLabel and
	 * withDefaultExtension use the same numbering and must change together.
	 */
	public int getFormatFromExtension(String inputFileName) {
		int inputFormat = -1;
		// Only the text after the last dot is tested, so "a.wav.txt" gives -1 and "a.WAV" gives 3
		// after lowercasing.
		int dotPos = inputFileName.lastIndexOf(".");
		if (dotPos == -1)
			return -1;
		String ext = inputFileName.substring(dotPos).toLowerCase();;
		if (ext.endsWith(".3gp")) {
			inputFormat = 0;
		} else if (ext.endsWith(".mp4")) {
			inputFormat = 1;
		} else if (ext.endsWith(".amr")) {
			inputFormat = 2;
		} else if (ext.endsWith(".wav")) {
			inputFormat = 3;
		} else if (ext.endsWith(".pcm")) {
			inputFormat = 4;
		}
		return inputFormat;
	}

	
	/**
	 * Appends a correct extension based on the current recording format, if the file
	 * does not already have one.
	 * @param format
	 * @param filename
	 * @return
	 */
	public String addExtension(int format, String filename) {
		// append a filename extension if needed
		if (format == 0) {
			if (!filename.endsWith(".3gp")) {
				filename += ".3gp";
			}
		} else if (format == 1) {
			if (!filename.endsWith(".mp4")) {
				filename += ".mp4";
			}
		} else if (format == 2) {
			if (!filename.endsWith(".amr")) {
				filename += ".amr";
			}
		} else if (format == 3) {
			if (!filename.endsWith(".wav")) {
				filename += ".wav";
			}
		} else if (format == 4) {
			if (!filename.endsWith(".pcm")) {
				filename += ".pcm";
			}
		}
		return filename;
	}
	
	
	/**
	 * Appends an extension to filename based on the current 
	 * recording format, and attaches the path if non-null.
	 * Filenames less than one char are considered invalid and returned as
	 * null. This method does not post a message.
	 * @param format
	 * @param filename
	 * @param path
	 * @return a valid complete filepath or null if filename was invalid
	 */
	protected String buildFilePath(int format, String filename, String path) {
		String fullPath = null;
		int dotPos;
		
		if (isNonEmpty(filename)) {
			
			// strip any extensions the user might have added by mistake ...
			dotPos = filename.indexOf(".");
			if (dotPos != -1) {
				filename = filename.substring(0, dotPos);
			}
			
			filename = addExtension(format, filename);
			// Same joining rule as buildPath: null path returns the name alone.
			if (path != null)
				fullPath = path + "/" + filename;
			else 
				fullPath = filename;
		}
		return fullPath;
	}
	
	
	/**
	 * 
	 * @param context  launching activity context
	 * @param format
	 * @param filename
	 * @param path
	 * @return
	 */
	public String getFilePathOrWarn(Context context, int format, String filename, String path) {
		// build full file path
		String filePath = buildFilePath(format, filename, path);
		// Null here only means the filename was null or empty; the path is not checked for
		// existence.
		if (filePath == null) {
			Resources res = context.getResources();
			String msg = res.getString(StringIds.main_please_enter_a_valid_filename);
			ToastHelper.showToast(msg, true, context);
		}
		return filePath;
	}
	
	
	/**
	 * Helper method to get filename and build the full filepath.
	 * A complete filepath contains its parent and format extension e.g.  <br>
	 *
	 * @param context
	 *            launching activity context
	 * @param filename
	 * @param parentPath
	 *            the path making up the parent.  /parentPath/filename.ext
	 * @return a complete filepath or null if not found
	 */
	public String findExistingFile(Context context, String filename, String parentPath) {
		// Unlike buildFilePath, the name is used as typed, so it must already carry its extension.
		String filePath = buildPath(filename, parentPath);
		if (filePath != null) {
			if (!new File(filePath).exists()) {
				StringBuilder sb = new StringBuilder();
				sb.append(FileNameHelper.getFileName(filePath)).append(" ").append(
						context.getResources().getString(StringIds.file_does_not_exist));
				String msg = sb.toString();
				ToastHelper.showToast(msg, true, context);
				// Null signals failure after the not-found toast; the caller treats it the same as
				// an empty name.
				filePath = null;
			}
		} else {
			Resources res = context.getResources();
			String msg = res.getString(StringIds.main_please_enter_a_filename);
			ToastHelper.showToast(msg, true, context);
		}
		return filePath;
	}


	/**
	 * 
	 * @param v
	 * @param isCurrent true for the recording label, false for the playback label
	 * @param format
	 */
	public void showFormatLabel(TextView v, boolean isCurrent, int format) {
		// An unknown format leaves the label empty, showing only the prefix text.
		String label = "";
		if (format == 0)
			label = "3GP";
		else if (format == 1)
			label = "MP4";
		else if (format == 2)
			label = "AMR";
		else if (format == 3)
			label = "WAVE";
		else if (format == 4)
			label = "PCM";
		
		StringBuilder sb = new StringBuilder();
		if (isCurrent)
			sb.append("Current recording format : ");
		else
			sb.append("Current playback format : ");
		sb.append(label);
		v.setText(sb.toString());
	}


	/**
	 * Checks base name and appends an extension based on format if one is not already present.
	 * If basename is null or less than 1 character, a default name is returned.
	 * @param format
	 * @param basename
	 * @param defName a default name to use if basename < 1
	 * @return
	 */
	public String withDefaultExtension(int format, String basename, String defName) {
		String result = null;
		
		// Unlike addExtension, this always appends, so "a.wav" with format 3 becomes "a.wav.wav".
		if (basename != null && basename.length() > 0) {
			if (format == 0) {
				result = basename + ".3gp";
			} else if (format == 1) {
				result = basename + ".mp4";
			} else if (format == 2) {
				result = basename + ".amr";
			} else if (format == 4) {
				result = basename + ".pcm";
			} else if (format == 3) {
				result = basename + ".wav";
			} else {
				result = basename;
			}
		} else {
			// defName is returned as given, without an extension added.
			result = defName;
		}
		return result;
	}
	
}
