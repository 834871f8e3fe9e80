/*
 * Launches a separate Java process that runs the single-file server source and waits until
 * something accepts TCP connections on loopback port 443, so tests that reach the vendor endpoints
 * have a listener. Repeat calls return at once through the running flag, and a listener that
 * already answers counts as running, so no second process is started.
 */
package text2barcode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Starts the vendor stand-in (java stubs/vendor-server/VendorServer.java, ports 80 and 443) for the
 * tests unless 127.0.0.1:443 already answers; the one it starts stops when the JVM exits.
 */
public final class VendorStandIn {
  private static boolean running;

  public static synchronized void start() throws Exception {
    if(running || answers()) {
      running = true;
      return;
    }
    File log = new File("target/vendor-server.log");
    Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/vendor-server/VendorServer.java").redirectErrorStream(true).redirectOutput(log).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    // Polls every 100 ms and gives up with the log path once the process has exited or after about
    // 300 failed polls, roughly 30 seconds plus connect timeouts.
    for(int i = 0; !answers(); i++) {
      if(!server.isAlive() || i > 300) {
        throw new IllegalStateException("The vendor stand-in did not start (ports 80/443 need root); see " + log);
      }
      Thread.sleep(100);
    }
    running = true;
  }

  private static boolean answers() {
    try(Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
      return true;
    }
    catch(IOException e) {
      return false;
    }
  }
}
