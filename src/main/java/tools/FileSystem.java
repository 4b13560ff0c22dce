package tools;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileSystem {
	/**
	 * Check if the directory exists, otherwise will create it
	 *
	 * @param folder
	 *            File
	 * @return boolean true if directory exists or has been created
	 */
	public static boolean isFolderExistsOrCreate(final File folder) {
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The result of mkdirs is not used. The second exists() reports the outcome, so it also
		// returns true when the folder was created elsewhere in the meantime.
		return folder.exists();
	}

	/** The Constant FOLDER_NAME . */
	private static final String FOLDER_NAME = "log";

	/**
	 * Append a log file
	 *
	 * @param ex
	 *            Exception
	 *
	 */
	public static void appendLog(final Throwable ex) {
		final File directory = new File(Environment.getExternalStorageDirectory().toString(), FOLDER_NAME);
		final String filename = FileSystem.getFileName();
		final File file = new File(directory, filename);
		PrintWriter pw;

		try {
			// The log folder is not created here. If it is missing, the FileNotFoundException is
			// only printed. The stream does not append, so a file with the same name is replaced.
			pw = new PrintWriter(new FileOutputStream(file.getPath()));
			ex.printStackTrace(pw);
			pw.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gets the file name based on the current Date
	 *
	 * @return String the filename
	 */
	private static String getFileName() {
		String filename = "log_";

		final Date now = new Date();

		filename += new SimpleDateFormat("yyyyMMdd_HH'h'mm'm'ss's'", Locale.getDefault()).format(now);

		filename += ".txt";

		return filename;
	}

}
