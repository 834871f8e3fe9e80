/*
 * Integration tests that run PrinterCli and DriverPrinter in child JVMs. They check exit codes and
 * console output, and look for a job's bytes in the file that the CUPS queue writes to. run()
 * builds the java command from the current JVM and class path, so the children see the same
 * classes. contains() is the byte search that finds a submitted job inside that growing output
 * file.
 */
package com.dalvitro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PrinterCli and DriverPrinter against the CUPS queue t2b_test that .ci/run installs as default. */
class PrinterCliTest {

	static final String QUEUE = "t2b_test";

	@BeforeAll
	static void cups() {
		// Skips every test in the class, rather than failing it, on a machine without CUPS.
		Assumptions.assumeTrue(new File("/usr/bin/lpstat").canExecute(), "CUPS (lpstat) is not installed");
	}

	static String[] cli(String... args) throws Exception {
		return run(PrinterCli.class, args);
	}

	/** Runs a main class as its users do, in a JVM of its own; returns exit status and output. */
	static String[] run(Class<?> main, String... args) throws Exception {
		// Four fixed slots come before the program arguments: the java binary, -cp, the class path
		// and the main class name.
		String[] cmd = new String[args.length + 4];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout and reading to the end before waitFor() keeps the child from
		// blocking on a full pipe; r[0] holds the exit status as text, e.g. "0".
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] {String.valueOf(p.waitFor()), out};
	}

	@Test
	void printSendsTheFileWholeToTheDefaultQueue(@TempDir Path dir) throws Exception {
		// 256 bytes cover every byte value, and a random 36-character UUID follows, so a job left
		// in the same output file by an earlier run cannot match.
		byte[] job = new byte[256 + 36];
		for (int i = 0; i < 256; i++) job[i] = (byte) i;
		System.arraycopy(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII), 0, job, 256, 36);
		Path file = Files.write(dir.resolve("label.prn"), job);

		String[] r = cli("print", file.toString());
		assertEquals("0", r[0], r[1]);

		// The queue's device URI (read through CUPS) names the file its backend appends jobs to.
		String connection = new DriverPrinter(QUEUE).getPrinterConnection();
		assertTrue(connection.startsWith("tofile:"), connection);
		Path out = Path.of(connection.substring("tofile:".length()));
		// The job reaches the file asynchronously, so the file is polled up to 100 times at 100 ms
		// intervals, about 10 seconds, before the final assertion.
		for (int i = 0; i < 100 && !contains(out, job); i++) Thread.sleep(100);
		assertTrue(contains(out, job), "job bytes not found whole in " + out);
	}

	@Test
	void listAndDefaultNameTheQueue() throws Exception {
		String[] list = cli("list");
		assertEquals("0", list[0], list[1]);
		assertTrue(list[1].contains("Name: " + QUEUE), list[1]);

		String[] def = cli("default");
		assertTrue(def[1].contains("Name: " + QUEUE) && def[1].contains("[DEFAULT]"), def[1]);
	}

	@Test
	void unknownCommandUnreadableFileAndRefusedJobExitWithOne(@TempDir Path dir) throws Exception {
		assertEquals("1", cli("nonsense")[0]);
		String[] r = cli("print", dir.resolve("missing.zpl").toString());
		assertEquals("1", r[0]);
		assertTrue(r[1].contains("missing.zpl"), r[1]);
		Path file = Files.write(dir.resolve("label.zpl"), new byte[] {'^'});
		// A queue name that does not exist must also end with exit status 1.
		assertEquals("1", cli("print", file.toString(), "no_such_queue")[0]);
		// refuse_jobs (.ci/run) refuses every job: lpr fails when the job is submitted on close.
		r = cli("print", file.toString(), "refuse_jobs");
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].contains("Printing failed"), r[1]);
	}

	@Test
	void driverPrinterBenchmarkListsTheQueue() throws Exception {
		String out = run(DriverPrinter.class)[1];
		assertTrue(out.contains("Total printers") && out.contains("Id: " + QUEUE), out);
	}

	/**
	 * A missing file counts as not found, since the backend may not have created it yet.
	 */
	static boolean contains(Path file, byte[] part) throws Exception {
		if (!Files.exists(file)) return false;
		byte[] all = Files.readAllBytes(file);
		outer:
		for (int i = 0; i + part.length <= all.length; i++) {
			// Each start offset with room for the whole part is tried; the labelled continue moves
			// to the next offset on the first mismatching byte.
			for (int j = 0; j < part.length; j++) if (all[i + j] != part[j]) continue outer;
			return true;
		}
		return false;
	}
}
