package text2barcode.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import text2barcode.events.Events;
import text2barcode.utils.FileManager;

/** fileScan templates in templates.json, each watching its folder and printing to its file printer. */
class FileWatcherServiceTest {
    @TempDir
    static Path tmp;
    static final File trash = new File(FileManager.userDataDir, ".trash");

    @BeforeAll
    static void templates() throws IOException {
        Files.createDirectories(tmp.resolve("out"));
        JSONArray list = new JSONArray()
                .put(template("names").put("lookFileExt", "txt, ZPL").put("isLookFileName", true).put("lookFileName", "label*, box"))
                .put(template("rename").put("lookFileExt", "txt").put("postFileAction", 1).put("postChangeExt", "done"))
                .put(template("same").put("lookFileExt", "txt").put("isUnzip", true).put("isUnzipToSameFolder", true).put("removeResiduesTheZip", true))
                .put(template("sub").put("lookFileExt", "txt").put("isUnzip", true).put("removeResiduesTheZip", true))
                .put(template("halt").put("lookFileExt", "txt").put("isUnzip", true).put("removeResiduesTheZip", true))
                .put(template("images").put("lookFileExt", "png").put("filePrintMode", "IMAGE").put("printerMode", 1));
        Files.writeString(FileManager.file(FileManager.userDataDir, "templates.json").toPath(), list.toString(2));
    }

    static JSONObject template(String name) throws IOException {
        Files.createDirectories(tmp.resolve(name));
        return new JSONObject().put("uuid", name).put("name", name).put("serviceType", "fileScan").put("path", tmp.resolve(name).toString())
                .put("printerType", 3).put("printerPath", tmp.resolve("out/" + name + ".prn").toString());
    }

    @BeforeEach
    void start() {
        FileWatcherService.getInstance().start();
    }

    @AfterEach
    void stop() {
        FileWatcherService.getInstance().stop();
    }

    @AfterAll
    static void clean() {
        FileManager.delete(new File(FileManager.userDataDir));
    }

    /** Puts a file into a watched folder whole, as a finished copy appears. */
    static void drop(String folder, String name, byte[] content) throws IOException {
        Path staged = Files.write(tmp.resolve(name), content);
        Files.move(staged, tmp.resolve(folder).resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    static byte[] zip(Map<String, String> entries) throws IOException {
        var out = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(UTF_8));
            }
        }
        return out.toByteArray();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    static List<String> names(String folder) {
        return List.of(tmp.resolve(folder).toFile().list()).stream().sorted().toList();
    }

    /** What a template's file printer wrote, one entry per job, sorted. */
    static List<String> printed(String template) throws IOException {
        try (var files = Files.list(tmp.resolve("out"))) {
            return files.filter(p -> p.getFileName().toString().startsWith(template)).map(p -> {
                try {
                    return Files.readString(p);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).sorted().toList();
        }
    }

    @Test
    void printsMatchingFilesThenTrashesOrRenamesThemAndLeavesTheRest() throws Exception {
        drop("names", "Label1.txt", "L1".getBytes(UTF_8));
        drop("names", "mybox.zpl", "B".getBytes(UTF_8));
        drop("names", "other.txt", "O".getBytes(UTF_8));
        drop("names", "label2.csv", "C".getBytes(UTF_8));
        drop("rename", "r.txt", "R".getBytes(UTF_8));
        waitFor(() -> names("names").size() == 2 && names("rename").equals(List.of("r.done")));
        assertEquals(List.of("label2.csv", "other.txt"), names("names"));
        assertEquals(List.of("B", "L1"), printed("names"));
        assertTrue(new File(trash, "Label1.txt").isFile() && new File(trash, "mybox.zpl").isFile());
        assertEquals(List.of("R"), printed("rename"));
        assertEquals("R", Files.readString(tmp.resolve("rename/r.done")));
    }

    @Test
    void unzipsIntoTheSameFolderOrASubfolderAndRemovesResidues() throws Exception {
        drop("same", "pack.zip", zip(Map.of("in.txt", "Z1", "readme.md", "x")));
        drop("sub", "pack.zip", zip(Map.of("deep/in.txt", "Z2", "notes.md", "y")));
        waitFor(() -> names("same").isEmpty() && names("sub").isEmpty());
        assertEquals(List.of("Z1"), printed("same"));
        assertEquals(List.of("Z2"), printed("sub"));
        assertTrue(new File(trash, "readme.md").isFile(), "residue of the same-folder zip");
        assertTrue(new File(trash, "pack/notes.md").isFile(), "the subfolder, residues and all");
    }

    @Test
    void aFailingFileBecomesFailedAndAStopServiceErrorStopsTheWatcher() throws Exception {
        drop("images", "bad.png", "not an image".getBytes(UTF_8));
        waitFor(() -> names("images").equals(List.of("bad.failed")));
        assertTrue(FileWatcherService.getInstance().isRunning());
        Events.notifyError(new FileWatcherError("Access Denied", "Cannot access folder", true));
        assertFalse(FileWatcherService.getInstance().isRunning());
    }

    @Test
    void aZipStoppedPartwayStaysAndPrintsWholeOnTheNextRun() throws Exception {
        // The watcher is stopped as the zip's first entry starts printing, as a script's cancel does.
        AtomicBoolean once = new AtomicBoolean();
        Events.addListener((type, value) -> {
            if (String.valueOf(value).endsWith("with template halt") && once.compareAndSet(false, true))
                FileWatcherService.getInstance().stop();
        });
        drop("halt", "pack.zip", zip(Map.of("a.txt", "H1", "b.txt", "H2")));
        waitFor(() -> names("halt").equals(List.of("pack.zip")) && !FileWatcherService.getInstance().isRunning());
        Thread.sleep(300);
        assertEquals(List.of("pack.zip"), names("halt"), "the zip is kept for the next run");
        assertEquals(1, printed("halt").size());

        FileWatcherService.getInstance().start();
        waitFor(() -> names("halt").isEmpty());
        // The entry printed before the stop prints again with the rest.
        List<String> all = printed("halt");
        assertEquals(3, all.size(), all.toString());
        assertTrue(all.containsAll(List.of("H1", "H2")), all.toString());
    }
}
