/*
 * Checked exception that the file watcher sends out as an error event. It carries a title, the
 * message, a flag asking the watcher to stop, and an optional fix action that the watcher sets for
 * some failures.
 */
package text2barcode.service;

import text2barcode.utils.SysUtils;

public class FileWatcherError extends Exception {

	public final String title;
	public final boolean stopService;
	public Runnable fixAction;

	public FileWatcherError(String title, String message, boolean stopService) {
		super(message);
		this.title = title;
		this.stopService = stopService;
	}

	public FileWatcherError(String title, String message) {
		this(title, message, false);
	}

	public FileWatcherError(Exception exception, boolean stopService) {
		super(exception.getMessage(), exception);
		// When wrapping another exception, the title is that exception's class name and the
		// message is copied from it.
		this.title = exception.getClass().getCanonicalName();
		this.stopService = stopService;
	}

	public FileWatcherError(Exception exception) {
		this(exception, false);
	}

	public FileWatcherError(String message) {
		this(new Exception(message));
	}

	/**
	 * Returns an existing FileWatcherError unchanged instead of wrapping it, so its title and stop
	 * flag are kept.
	 */
	public static FileWatcherError of(Exception e) {
		if (e instanceof FileWatcherError)
			return (FileWatcherError) e;
		return new FileWatcherError(e);
	}

	public static void openMacPrivacySettings() {
		// Any failure to open the help page is swallowed, because this runs as a fix action.
		try {
			SysUtils.openUrlException("https://help.vendor.example/2026/06/16/error-access-denied-by-the-system/");
		}
		catch (Exception ignored) {
		}
	}
}
