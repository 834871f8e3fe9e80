/*
 * Runs one background polling loop. Every half second it lists the folder of each file-scan
 * template, prints regular files whose extension and name match the template, and unpacks zip
 * archives that contain matching entries. It then deletes or renames each file it handled.
 * Failures are published as error events, and an error flagged stopService ends the loop through
 * the listener registered in the constructor. start must load the templates before the loop runs;
 * stop clears the volatile isRunning flag, which run, processFile and the per-file zip loop all
 * read.
 */
package text2barcode.service;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import text2barcode.events.Events;
import text2barcode.license.LicenseManager;
import text2barcode.models.T2bTemplate;
import text2barcode.print.strategy.PrintContext;
import text2barcode.python.PrintHandler;
import text2barcode.python.PythonPrintHandler;
import text2barcode.python.PythonScriptHandler;
import text2barcode.utils.FileManager;
import text2barcode.utils.Lang;
import text2barcode.utils.Log;
import text2barcode.utils.SearchCriteria;
import text2barcode.utils.ZipUtil;

public class FileWatcherService implements Runnable, Comparator<T2bTemplate> {

	/**
	 * Eager singleton, so the stop-on-error listener is registered exactly once.
	 */
	private static final FileWatcherService INSTANCE = new FileWatcherService();

	/**
	 * Loaded in start and sorted in place on each pass by the watcher thread.
	 */
	private List<T2bTemplate> templates;

	private Thread thread;
	/**
	 * Volatile because start and stop write it from other threads while the watcher thread reads
	 * it.
	 */
	private volatile boolean isRunning;

	/** An error whose stopService is set stops the watcher. */
	private FileWatcherService() {
		Events.addListener((type, value) -> {
			// Assumes every ERROR event carries a FileWatcherError; the isRunning check keeps an
			// already stopped service from stopping again.
			if (type == Events.Type.ERROR && ((FileWatcherError) value).stopService && isRunning)
				stop();
		});
	}

	public static FileWatcherService getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(T2bTemplate a, T2bTemplate b) {
		// Delegates to the template's natural order so that the service itself can serve as the
		// sort comparator.
		return a.compareTo(b);
	}

	@Override
	public void run() {
		// The loop ends when isRunning is seen false after a pass, or at once when stop interrupts
		// the sleep.
		while (isRunning) {
			try {
				monitorTemplates();
				Thread.sleep(500); // watch for file changes at 500ms (1ms = 1/1000 second), calm cpu
			}
			catch (InterruptedException e) {
				// Restores the interrupt status before leaving run.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void monitorTemplates() {
		// Sorts the template list in place. Templates are scanned in compareTo order, so an
		// earlier template that deletes or renames a file keeps later templates from seeing it.
		Collections.sort(templates, this);
		for (int i = 0; i < templates.size(); i++) {
			T2bTemplate template = templates.get(i);
			if (template.serviceType == T2bTemplate.ServiceType.fileScan) {
				File dir = template.path();
				// A missing folder is skipped silently on every pass rather than reported.
				if (dir != null && dir.exists()) {
					if (!dir.canRead() || !dir.canWrite()) {
						// The error is flagged stopService, so its event stops the watcher;
						// continue skips only this template for the rest of the pass.
						Events.notifyError(new FileWatcherError("Access Denied", buildPermissionErrorMessage(dir), true));
						continue;
					}
					File[] list = dir.listFiles();
					// listFiles can still return null on an I/O error after the permission checks
					// passed.
					if (list == null) {
						FileWatcherError err = new FileWatcherError("Access Denied", buildListFilesErrorMessage(dir), true);
						if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
							err.fixAction = FileWatcherError::openMacPrivacySettings;
						}
						Events.notifyError(err);
						continue;
					}
					for (File file : list) {
						// Only regular files directly inside the folder are handled; subfolders
						// are not searched.
						if (file.isFile()) {
							handleFileDetection(template, file);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the fix hint by os.name: Windows, then macOS, then a chmod command for everything
	 * else.
	 */
	private static String buildPermissionErrorMessage(File dir) {
		String path = dir.getAbsolutePath();
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			return "Cannot access folder: " + path + "\nFix: Right-click the folder → Properties → Security → grant Read & Write to your user.";
		}
		if (os.contains("mac")) {
			return "Cannot access folder: " + path + "\nFix: Open System Settings → Privacy & Security → Files and Folders (or Full Disk Access) and grant access to this application.\nIf the problem persists, open Terminal and run: chmod u+rw \"" + path + "\"";
		}
		return "Cannot access folder: " + path + "\nFix: Open Terminal and run: chmod u+rw \"" + path + "\"";
	}

	private static String buildListFilesErrorMessage(File dir) {
		String path = dir.getAbsolutePath();
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			return "Unable to list files in: " + path + "\nFix: Right-click the folder → Properties → Security → grant Read permission to your user.";
		}
		if (os.contains("mac")) {
			return "Unable to list files in: " + path + "\nFix: Open System Settings → Privacy & Security → Files and Folders (or Full Disk Access) and grant access to this application.\nNote: Running 'chmod' will NOT fix this — macOS requires explicit privacy permission.";
		}
		return "Unable to list files in: " + path + "\nFix: Open Terminal and run: chmod u+r \"" + path + "\"";
	}

	private void handleFileDetection(T2bTemplate t, File f) {
		try {
			// False means nothing was printed or unpacked, so the file is left for later passes.
			if (processFile(t, f)) {
				try {
					postProcessFile(t, f);
				}
				catch (Exception e) {
					// A failed delete or rename stops the watcher, because the handled file would
					// otherwise stay and match again on the next pass.
					Events.notifyError(new FileWatcherError(e, true));
				}
			}
		}
		catch (Exception e) {
			Events.notifyError(FileWatcherError.of(e));
			// A processing failure renames the file in place to a unique ".failed" name, which
			// drops it from later passes unless "failed" is a watched extension.
			String failedFileName = FileManager.basename(f.getName()) + ".failed";
			File failedFile = FileManager.generateUniqueFile(f.getParent(), failedFileName);
			if (!f.renameTo(failedFile))
				Events.notifyError(new FileWatcherError("Permission denied", "Failed to rename '" + failedFile + "' file", true));
		}
	}

	private static boolean isValidFileExtension(T2bTemplate template, String extension) {
		// Matching ignores case and spaces around each entry, e.g. lookFileExt "TXT, csv" accepts
		// "csv" through the split loop.
		extension = extension.trim().toLowerCase();
		String expectedFileExtensions = template.lookFileExt.toLowerCase();
		if (!expectedFileExtensions.contains(",") && expectedFileExtensions.trim().equals(extension))
			return true; // OPTIMIZATION for single extension
		String[] exts = expectedFileExtensions.split(Pattern.quote(","));
		for (String ext : exts) {
			if (ext.trim().equals(extension))
				return true;
		}
		return false;
	}

	private static boolean doesFilenameMatchPattern(T2bTemplate template, String fileName) {
		if (!template.isLookFileName) {
			return true;
		}
		SearchCriteria criteria = SearchCriteria.get(template.lookFileName);
		return criteria.matches(fileName);
	}

	public static boolean isFileMatchingTemplate(T2bTemplate template, String fileName) {
		// Both the extension test and the optional name pattern must pass.
		return isValidFileExtension(template, FileManager.ext(fileName))
			&& doesFilenameMatchPattern(template, fileName);
	}

	public static boolean isZipFileValidForProcessing(T2bTemplate template, File zip) throws Exception {
		// Zips are rejected unless unzipping is enabled and at least one entry name matches; a
		// rejected zip then goes through the ordinary file check in processFile.
		if (!template.isUnzip) {
			return false;
		}
		List<String> zipEntryNames = ZipUtil.getZipEntryNames(zip);
		for (String zipEntryName : zipEntryNames) {
			if (isFileMatchingTemplate(template, zipEntryName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only after a print or an unzip. That triggers post-processing of the detected
	 * file, which for archives is the zip itself. False leaves the file untouched, as for a zip
	 * whose subfolder the watcher stopped printing partway, so it prints again on the next run.
	 */
	private boolean processFile(T2bTemplate template, File fileDetected) throws Exception {
		String fileName = fileDetected.getName().toLowerCase();
		// The name is lowercased first, so ".ZIP" is recognised too.
		if (fileName.endsWith(".zip") && isZipFileValidForProcessing(template, fileDetected)) {
			if (template.isUnzipToSameFolder) {
				processZipFileInSameFolder(template, fileDetected);
			} else {
				processZipFileInSubfolder(template, fileDetected);
			}
			// Unzipping to the same folder counts as done at once, because the extracted files
			// land in the watched folder and are picked up on later passes. A subfolder run counts
			// only if stop did not cut the batch short.
			return template.isUnzipToSameFolder || isRunning;
		}
		if (isFileMatchingTemplate(template, fileName)) {
			// For a plain file, the detected file and the printed file are the same, numbered 0 of
			// 1.
			printFile(template, fileDetected, fileDetected, 0, 1);
			return true;
		}
		return false;
	}

	private void processZipFileInSameFolder(T2bTemplate template, File fileZip) throws Exception {
		Events.notifyLog(Lang.get("file.unzipping", fileZip));
		List<File> files = ZipUtil.extractZip(fileZip, fileZip.getParentFile());
		for (File f : files) {
			if (f.isFile()) {
				String fileName = f.getName().toLowerCase();
				// With residue removal enabled, extracted files that do not match are trashed, and
				// matching ones stay to be printed later.
				if (template.removeResiduesTheZip && !isFileMatchingTemplate(template, fileName)) {
					FileManager.moveToTrash(f);
				}
			}
		}
	}

	private void processZipFileInSubfolder(T2bTemplate template, File fileZip) throws Exception {
		Events.notifyLog(Lang.get("file.unzipping", fileZip));
		// Extracts beside the zip into a unique folder named after its basename, so repeated
		// archives do not collide.
		File destDir = FileManager.generateUniqueFile(fileZip.getParent(), FileManager.basename(fileZip.getName()));
		ZipUtil.extractZip(fileZip, destDir);
		try {
			processDirectory(template, destDir, fileZip);
		}
		finally {
			// In finally, so the extracted folder is trashed even when printing throws.
			if (template.removeResiduesTheZip) {
				FileManager.moveToTrash(destDir);
			}
		}
	}

	private void processDirectory(T2bTemplate template, File directory, File originalZip) throws Exception {
		List<File> matchingFiles = FileManager.listFilesRecursively(directory).stream()
			.filter(file -> isFileMatchingTemplate(template, file.getName().toLowerCase()))
			.collect(Collectors.toList());
		// isRunning is checked before each file so that stop halts the batch; each file gets its
		// index and the batch size.
		for (int i = 0; i < matchingFiles.size() && isRunning; i++) {
			printFile(template, originalZip, matchingFiles.get(i), i, matchingFiles.size());
		}
	}

	private void printFile(T2bTemplate template, File fileDetected, File currentFile, int currentIndex, int totalFiles) throws Exception {
		Events.notifyLog(Lang.get("file.processing.location", currentFile, template.name));

		// Script looked up by template uuid; it is used only if one exists and the license allows
		// trying it. Otherwise the handler stays null.
		PythonScriptHandler pythonScript = PythonScriptManager.getInstance().getScript(template.uuid);
		PythonPrintHandler pythonPrintHandler = null;

		if (pythonScript != null && LicenseManager.get().canTry()) {
			pythonScript.setOutputListener((line, isError) -> {
				if (isError)
					Events.notifyError(new FileWatcherError(line));
				else
					Events.notifyLog(line);
			});

			PrintHandler eventHandler = pythonScript.getPrintHandler();
			pythonPrintHandler = PythonPrintHandler.createFromFileScan(
				eventHandler,
				template.path,
				fileDetected,
				currentFile,
				currentIndex,
				totalFiles
			);

			// A cancel from the script stops the whole watcher, not just this file.
			pythonPrintHandler.setCancelListener(() -> {
				this.stop();
			});
		}

		PrintContext printContext = new PrintContext(template, pythonPrintHandler);
		printContext.printFile(currentFile);
	}

	private void postProcessFile(T2bTemplate template, File fileDetected) throws Exception {
		// Action 0 trashes the file, 1 renames it, and any other value does nothing here.
		if (template.postFileAction == 0) {
			Log.d("WatchFiles.postProcessFile: rm " + fileDetected);
			if (!FileManager.moveToTrash(fileDetected)) {
				throw new Exception("Could not delete '" + fileDetected + "' file");
			}
			Events.notifyLog(Lang.get("file.deleted", fileDetected.getName()));
		}
		else if (template.postFileAction == 1) {
			// With postChangeExt "done", the file gets the basename plus ".done", made unique
			// within the same folder.
			String destFileName = FileManager.basename(fileDetected) + "." + template.postChangeExt;
			File dest = FileManager.generateUniqueFile(fileDetected.getParent(), destFileName);
			if (!fileDetected.renameTo(dest)) {
				throw new Exception("Failed to rename '" + fileDetected + "' to '" + dest + "'");
			}
			Log.d("WatchFiles.postProcessFile: mv '" + fileDetected + "' to '" + dest + "'");
			Events.notifyLog(Lang.get("file.renamed.to", fileDetected.getName(), dest.getName()));
		}
	}

	public final void start() {
		Events.notifyServicesStarted(true);
		synchronized (this) {
			// Restarting stops a live thread first; stop is synchronized on the same monitor, so
			// this nested call reenters the lock.
			if (thread != null && thread.isAlive()) {
				this.stop();
			}
			// Templates are read only here, so edits take effect at the next start.
			templates = T2bTemplate.dao.all();
			thread = new Thread(this);
			thread.setName("FileWatcher");
			thread.setPriority(Thread.MIN_PRIORITY);
			// Daemon thread, so it never keeps the JVM alive on exit.
			thread.setDaemon(true);
			// must be set before the thread runs, or its loop may exit at once
			isRunning = true;
			thread.start();
		}
	}

	public synchronized void stop() {
		Events.notifyServicesStoped(true);
		isRunning = false;
		if (thread != null) {
			thread.interrupt();
			try {
				// Waits at most 10 ms for the thread to finish, then drops the reference whether
				// or not it ended.
				thread.join(10);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public boolean isRunning() {
		return isRunning;
	}
}
