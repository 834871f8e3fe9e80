package text2barcode;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import juno.util.Convert;
import juno.util.Strings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import text2barcode.schedule.TaskScheduler;
import text2barcode.service.DriverPrinterService;
import text2barcode.service.FileWatcherService;
import text2barcode.service.WebPrintService;
import text2barcode.storage.AppData;
import text2barcode.ui.Dock;
import text2barcode.ui.MainFrame;
import text2barcode.ui.UI;
import text2barcode.utils.Log;
import text2barcode.utils.SslUtils;
import text2barcode.utils.SysInfo;

public class App {
    private static App instance;
    final TaskScheduler scheduler = new TaskScheduler();
    final CommandLine cmd;

    private App(CommandLine cmd) {
        this.cmd = cmd;
        // getApp returns null until the constructor has run.
        instance = this;
    }

    public static void main(String[] args) throws Exception {
        // Both properties are set before any AWT or network class loads, because they are read
        // only once.
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        System.setProperty("java.net.preferIPv4Stack" , "true");
        // Installed before any HTTPS request is made.
        SslUtils.installMergedTrustManager();

        try {
            // Define CLI options
            Options options = new Options();
            options.addOption("v", "visible", true, "Show the main window (true/false). Default is 'true'.");
            options.addOption("a", "autorun", true, "Auto-run file watcher service (true/false). Default is 'false'.");

            // Parse command line arguments
            DefaultParser parser = new DefaultParser();
            CommandLine cmd = parser.parse(options, args);

            App app = new App(cmd);
            app.start();
        } catch (ParseException e) {
            JOptionPane.showMessageDialog(null, "Error parsing command line options: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
            throw e;
        }
    }

    public static App getApp() {
        return instance;
    }

    /**
     * Este metodo debe ejecutarse cuando la app inicia.
     * Configura e inicia los servicios de la aplicacion
     * 
     * @throws Exception
     */
    protected void onStart() throws Exception {
        Log.d("App.onStart");

        // Info del equipo
        retrieveAndStoreDeviceInfo();

        // Swing must be built on the event thread. The scheduler and services start there too,
        // after the windows exist.
        EventQueue.invokeLater(this::initializeUI);

        // Calcular e inicializar la disponibilidad de la impresora dependiendo el SO
        DriverPrinterService.available();
    }

    public void initializeUI() {
        UI.init();

        // Componentes graficos
        Dock dock = Dock.get();
        dock.initTrayIcon();
        dock.initDock();

        MainFrame main = MainFrame.getInstance();
        main.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // A missing or unparsable value counts as true, so the window shows by default.
        main.setVisible(Convert.toBool(cmd.getOptionValue("visible"), true));

        // Servicios
        initializeServices();

        scheduler.start();
    }

    /**
     * Este metodo debe ejecutarse cuando la app finaliza.
     * Cierra los servicios disponibles y detiene los recursos usados por la app
     */
    protected void onStop() {
        Log.d("App.onStop");
        // onStop runs on the shutdown-hook thread, so tray removal is posted to the event thread
        // instead.
        EventQueue.invokeLater(() -> {
            Dock dock = Dock.get();
            dock.destroyTrayIcon();
        });
        scheduler.cancel();
        stopServices();
    }

    /**
     * Obtiene el numero de serie del equipo y se guarda en AppData
     * 
     * @throws Exception Excepcion al obtener y guardar el numero de serie
     */
    public synchronized void retrieveAndStoreDeviceInfo() throws Exception {
        // Serie del equipo
        SysInfo info = SysInfo.get();
        String deviceId = info.serialnumber;
        // An empty serial aborts startup, since main shows the message and rethrows it.
        if (Strings.isEmpty(deviceId)) {
            throw new Exception("Could not find the app code");
        }

        AppData appData = AppData.load();
        // Colons are stripped, so "AB:CD:EF" is stored as "ABCDEF".
        appData.deviceId = deviceId.replace(":", "");
        appData.saveOrFail();
    }

    /**
     * Inicia los servicios de acuerdo con las opciones seleccionadas
     */
    private void initializeServices() {
        // The file watcher starts only when autorun is explicitly true.
        if (Convert.toBool(cmd.getOptionValue("autorun"), false)) {
            FileWatcherService service = FileWatcherService.getInstance();
            service.start();
        }

        WebPrintService httpServer = WebPrintService.getInstance();
        httpServer.startIfNecessary();
    }

    /**
     * Detiene los servicios de la aplicacion
     */
    private void stopServices() {
        FileWatcherService service = FileWatcherService.getInstance();
        service.stop();

        WebPrintService httpServer = WebPrintService.getInstance();
        httpServer.stop();
    }

    public final void start() throws Exception {
        Runtime runtime = Runtime.getRuntime();
        // The hook is registered before onStart, so services are stopped on exit even if startup
        // throws partway.
        runtime.addShutdownHook(new Thread(this::onStop));
        onStart();
    }
}
