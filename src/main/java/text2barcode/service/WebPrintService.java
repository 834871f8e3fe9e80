/*
 * Runs the print web app on port 9100 and on a certificate-backed port 9101, and turns raw data
 * received on those ports into print jobs. start rebuilds the listeners and reports which ports
 * came up or failed, both through this service's EventManager and through the app-wide Events.
 * MainFrame polls isHttpAlive and isHttpsAlive for its status line. Each raw request is printed
 * once for every template whose service type is lanShare. A template's Python script is used when
 * it exists and the licence allows a try, and it receives the client's address and the receiving
 * port.
 */
package text2barcode.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import juno.concurrent.EventManager;
import juno.util.Strings;

import text2barcode.events.Events;
import text2barcode.httpserver.WebApp;
import text2barcode.license.LicenseManager;
import text2barcode.models.T2bTemplate;
import text2barcode.network.CertificateIdentity;
import text2barcode.print.strategy.PrintContext;
import text2barcode.python.PrintHandler;
import text2barcode.python.PythonPrintHandler;
import text2barcode.python.PythonScriptHandler;
import text2barcode.utils.Log;

public class WebPrintService {
    private static final WebPrintService INSTANCE = new WebPrintService();
    /**
     * Carries the onStart, onError and onStop messages that start and stop send.
     */
    final EventManager eventManager;
    private final WebApp app;

    public static WebPrintService getInstance() {
        return INSTANCE;
    }

    private WebPrintService() {
        this.eventManager = EventManager.get(WebPrintService.class);
        this.app = new WebApp()
                .use(new WebPrintController());
    }

    /**
     * The app calls this when it opens the 9101 listener. It reads a PKCS#12 bundle from the
     * classpath, so that resource must be packaged with the program.
     */
    private CertificateIdentity loadCertificate() throws Exception {
        InputStream p12 = getClass().getResourceAsStream("/text2barcode/ssl/domain.p12");
        return CertificateIdentity.fromP12InputStream(p12, "CHANGE_ME_P12_PASSWORD");
    }

    public synchronized void start() {
        Log.d("WebPrintServer.start");

        // stop() comes first so that each start begins with no open ports. Raw requests are then
        // routed to onRawRequest, and 9101 gets its certificate supplier.
        this.app.stop()
                .onRawRequest(this::onRawRequest)
                .listen(9100).listen(9101, this::loadCertificate);

        List<String> active = app.activePortStrings();
        List<String> errors = app.errorStrings();

        // Both branches can fire on the same start: 9100 running while 9101 fails gives a running
        // message and also an error message.
        if (!active.isEmpty()) {
            String msg = "Port " + Strings.join(active, ", ") + " running";
            eventManager.send("onStart", msg);
            Events.notifyAppMessage(msg);
        }

        if (!errors.isEmpty()) {
            String msg = "ERROR port " + Strings.join(errors, " | ");
            eventManager.send("onError", msg);
            Events.notifyAppMessageError(msg);
        }
    }

    /** Starts both ports unless both already run. */
    public synchronized void startIfNecessary() {
        // Either port being down restarts both, since start stops the app first. With 9100 up and
        // 9101 down, 9100 is briefly closed too.
        if (!isHttpAlive() || !isHttpsAlive())
            start();
    }

    public void stop() {
        Log.d("WebPrintServer.stop");
        // The ports are read before stopping, because afterwards none is active and the message
        // would name none.
        List<String> active = this.app.activePortStrings();
        this.app.stop();
        eventManager.send("onStop", "Port " + Strings.join(active, ", ") + " stopped");
    }

    public boolean isHttpAlive() {
        return app.isAlive(9100);
    }

    public boolean isHttpsAlive() {
        return app.isAlive(9101);
    }

    /**
     * The local port tells whether the data arrived on 9100 or on 9101. That port and the client's
     * address are passed to each script handler.
     */
    public void onRawRequest(Socket client, byte[] data) throws Exception {
        int port = client.getLocalPort();
        String ipAddress = client.getInetAddress().getHostAddress();
        Log.d("WebPrintServer.onRawRequest port:%s", port);

        // One try covers the whole loop, so an exception while printing one template ends the pass
        // for the templates after it, and only its message is shown.
        try {
            List<T2bTemplate> list = T2bTemplate.dao.all();
            for (T2bTemplate template : list)
                if (template.serviceType == T2bTemplate.ServiceType.lanShare)
                    printRaw(template, ipAddress, port, data);
        } catch (Exception e) {
            Events.notifyAppMessageError(e.getMessage());
        }
    }

    private void printRaw(T2bTemplate template, String ipAddress, int port, byte[] data) throws Exception {
        Events.notifyLog(port + " -> " + template.name);

        PythonPrintHandler pythonPrintHandler = null;

        PythonScriptHandler pythonScript = PythonScriptManager
                .getInstance()
                .getScript(template.uuid);

        // Without a script, or when canTry refuses, the handler stays null and PrintContext prints
        // with the template alone.
        if (pythonScript != null && LicenseManager.get().canTry()) {
            // Script output arrives line by line. Lines flagged as errors become FileWatcherError
            // events, which MainFrame lists as errors; the other lines go to the log.
            pythonScript.setOutputListener((line, isError) -> {
                if (isError)
                    Events.notifyError(new FileWatcherError("PrintHandler: " + line));
                else
                    Events.notifyLog("PrintHandler: " + line);
            });
            PrintHandler eventHandler = pythonScript.getPrintHandler();
            pythonPrintHandler = PythonPrintHandler
                    .createFromLanShare(eventHandler, ipAddress, port);
        }

        PrintContext printContext = new PrintContext(template, pythonPrintHandler);
        // PrintContext.printRaw reads an InputStream, so the received bytes are wrapped in one.
        printContext.printRaw(new ByteArrayInputStream(data));
    }


}
