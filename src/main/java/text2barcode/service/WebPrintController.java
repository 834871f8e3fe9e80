package text2barcode.service;

import com.dalvitro.sdk.escpos.EscPos;
import com.dalvitro.sdk.escpos.image.BitImageConfig;
import com.dalvitro.sdk.image.FloydSteinbergDithering;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.PixelImageSwing;
import com.dalvitro.sdk.image.Raster;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.printer.desktop.DriverPrinter;
import com.dalvitro.sdk.tspl.TsplLabel;
import com.dalvitro.sdk.zpl.ZplLabel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.events.Events;
import text2barcode.httpserver.HttpController;
import text2barcode.httpserver.HttpRequestIO;
import text2barcode.httpserver.HttpResponseIO;
import text2barcode.imaging.PdfImage;
import text2barcode.license.LicenseManager;
import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintUtils;
import text2barcode.print.strategy.PrintContext;
import text2barcode.print.strategy.PrinterSocketFactory;
import text2barcode.storage.AppData;
import text2barcode.utils.FileManager;
import text2barcode.utils.Lang;
import text2barcode.utils.SysUtils;

public class WebPrintController extends HttpController {

    /**
     * GET /
     */
    @GetMapping("/")
    public HttpResponseIO index(HttpRequestIO request) {
        return config(request);
    }

    /**
     * GET /available
     */
    @GetMapping("/available")
    public HttpResponseIO available(HttpRequestIO request) throws Exception {
        // list of existing printer sockets
        JSONArray array = new JSONArray();
        // add system printer devices
        DriverPrinter[] printers = DriverPrinterService.available();
        for (DriverPrinter it : printers)
            array.put(PrinterSocketFactory.toJsonFromSocket(it));

        // add printer template devices?
        AppData appData = AppData.get();
        if (appData.webEnabledTemplates) {
            List<T2bTemplate> templates = T2bTemplate.dao.all();
            for (T2bTemplate template : templates)
                array.put(PrinterSocketFactory.toJsonFromTemplate(template));
        }

        // result
        JSONObject result = new JSONObject();
        result.put("printer", array);
        return new HttpResponseIO(200).json(result);
    }

    /**
     * GET /default
     */
    @GetMapping("/default")
    public HttpResponseIO defaultPrinter(HttpRequestIO request) throws Exception {
        // single json device
        JSONObject result;
        // default printer or printer item
        DriverPrinter printer = DriverPrinterService.lookupDefault();
        if (printer != null) {
            result = PrinterSocketFactory.toJsonFromSocket(printer);
            return new HttpResponseIO(200).json(result);
        }
        // else check first template
        T2bTemplate t = T2bTemplate.dao.first();
        if (t != null) {
            result = PrinterSocketFactory.toJsonFromTemplate(t);
            return new HttpResponseIO(200).json(result);
        }
        // not found!
        return new HttpResponseIO(200).json(new JSONObject());
    }


    private HttpResponseIO ok(String message) {
        return new HttpResponseIO(200)
                .json(new JSONObject().put("result", true).put("message", message));
    }

    private HttpResponseIO fail(Exception e) {
        return new HttpResponseIO(200)
                .json(new JSONObject().put("result", false).put("message", e.getMessage()).put("error", e.getMessage()));
    }

    /**
     * POST /write
     */
    @PostMapping("/write")
    public HttpResponseIO write(HttpRequestIO request) throws Exception {
        return request.bodyType == HttpRequestIO.BodyType.MULTIPART
                ? writeMultipart(request) : writeTextPlain(request);
    }

    private HttpResponseIO writeTextPlain(HttpRequestIO request) throws Exception {
        try {
            JSONObject payload = new JSONObject(request.data);
            JSONObject device = payload.getJSONObject("device");
            String data = payload.getString("data");
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, null, data);
        } catch (Exception e) {
            return fail(e);
        }
    }

    private HttpResponseIO writeMultipart(HttpRequestIO request) throws Exception {
        try {
            JSONObject payload = new JSONObject(request.params.get("json"));
            JSONObject device = payload.getJSONObject("device");
            byte[] data = request.files.get("blob").contentAsBytes();
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, data, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    @PostMapping("/writeBlob")
    public HttpResponseIO writeBlob(HttpRequestIO request) throws Exception {
        try {
            JSONObject device = new JSONObject(request.params.get("device"));
            byte[] data = request.files.get("data").contentAsBytes();
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, data, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    private HttpResponseIO writeImpl(
            JSONObject device, String origin,
            byte[] bytes, String text) throws Exception {

        String uid = device.getString("uid");
        String connection = device.getString("connection");
        Events.notifyLog(origin + " -> " + uid);

        // a "~HQES" test job from this origin is answered without printing

        if (origin.startsWith("https://www.mercadolibre.com.mx")) {
            if (text != null && text.startsWith("~HQES"))
                return ok("successful test print");
        }

        String msg = print(uid, connection, bytes, text);
        return ok(msg);
    }

    private String print(String uid, String connection, byte[] bytes, String text) throws Exception {
        if ("ttb".equals(connection)) {
            T2bTemplate template = T2bTemplate.dao.find(uid);
            if (template == null)
                throw new Exception("The specified printer template could not be found.");
            PrintContext ctx = new PrintContext(template);
            if (bytes != null)
                ctx.printRaw(new ByteArrayInputStream(bytes));
            else
                ctx.printRaw(String.valueOf(text));
            return Lang.get("job.printed.successfully.in", template.name);
        }
        // file to printer socket
        PrinterSocket printer = PrinterSocketFactory.createByUid(uid, connection);
        if (bytes != null)
            PrintUtils.printByteArray(bytes, printer);
        else {
            AppData appData = AppData.get();
            PrintUtils.printCompiled(String.valueOf(text), appData.webCodePage, printer);
        }
        return Lang.get("job.printed.successfully.in", printer.getId());
    }

    /**
     * POST /read
     *
     * Always answers with a fixed status without errors or warnings.
     */
    @PostMapping("/read")
    public HttpResponseIO read(HttpRequestIO request) throws Exception {
        String result =
                "\u0002" +
                        "\n" +
                        "\n" +
                        "  PRINTER STATUS                            \n" +
                        "   ERRORS:         0 00000000 00000000      \n" +
                        "   WARNINGS:       0 00000000 00000000      \n" +
                        "\u0003";
        return new HttpResponseIO(200).text(result);
    }

    /**
     * GET /config
     */
    @GetMapping("/config")
    public HttpResponseIO config(HttpRequestIO request) {
        JSONArray types = new JSONArray();
        types.put("zpl");
        types.put("esc-pos");
        types.put("tspl");

        JSONObject supportedConversions = new JSONObject();
        supportedConversions.put("jpg", types);
        supportedConversions.put("tif", types);
        supportedConversions.put("pdf", types);
        supportedConversions.put("bmp", types);
        supportedConversions.put("pcx", types);
        supportedConversions.put("gif", types);
        supportedConversions.put("png", types);
        supportedConversions.put("jpeg", types);

        JSONObject application = new JSONObject();
        application.put("supportedConversions", supportedConversions);
        application.put("version", "5.3.2");
        application.put("apiLevel", 4);
        application.put("buildNumber", 445);
        application.put("platform", SysUtils.platform());

        JSONObject result = new JSONObject();
        result.put("application", application);
        return new HttpResponseIO(200).json(result);
    }

    /**
     * POST /convert
     */
    @PostMapping("/convert")
    public HttpResponseIO convert(HttpRequestIO request) throws Exception {
        JSONObject jsonPayload = new JSONObject(request.params.get("json"));
        JSONObject options = jsonPayload.has("options")
                ? jsonPayload.getJSONObject("options")
                : new JSONObject();
        JSONObject device = jsonPayload.optJSONObject("device");

        String fromFormat = options.optString("fromFormat", "png");
        String action = options.optString("action", "return");
        String storageName = options.optString("storageName", null);

        HttpRequestIO.Part blob = request.files.get("blob");
        byte[] finalData;
        int finalWidth = 0, finalHeight = 0;

        try (InputStream blobContent = blob.contentAsInputStream()) {
            try (ByteArrayOutputStream output = IOUtils.arrayOutputStream()) {
                if ("pdf".equalsIgnoreCase(fromFormat)) {
                    try (PdfImage pdf = PdfImage.from(blobContent)) {
                        while (pdf.hasMoreElements()) {
                            PixelImage image = prepare(new PixelImageSwing(pdf.nextElement()), options);
                            byte[] converted = convert(image, options);
                            output.write(converted);
                            finalWidth = image.getWidth();
                            finalHeight = image.getHeight();
                        }
                    }
                } else {
                    PixelImage image = prepare(new PixelImageSwing(blobContent), options);
                    byte[] converted = convert(image, options);
                    output.write(converted);
                    finalWidth = image.getWidth();
                    finalHeight = image.getHeight();
                }
                finalData = output.toByteArray();
            }
        }

        switch (action) {
            case "print":
                String uid = device.getString("uid");
                String connection = device.getString("connection");
                print(uid, connection, finalData, null);
                break;

            case "store":
                LicenseManager lic = LicenseManager.get();
                if (!lic.canTry())
                    throw new Exception("'store' is only available in the pro version");
                // The file stays inside the app's storage folder, whatever path the name holds.
                File storageDir = new File(FileManager.userDataDir, "storage").getCanonicalFile();
                File storageFile = new File(storageDir, storageName).getCanonicalFile();
                if (!storageFile.toPath().startsWith(storageDir.toPath()))
                    throw new Exception("'storageName' must name a file inside " + storageDir);
                FileUtils.writeByteArrayToFile(storageFile, finalData);
                break;

            case "return":
                lic = LicenseManager.get();
                if (!lic.canTry())
                    throw new Exception("'return' is only available in the pro version");
                break;
        }

        JSONObject result = new JSONObject();
        result.put("width", finalWidth);
        result.put("height", finalHeight);
        result.put("data", Base64.getEncoder().encodeToString(finalData));
        result.put("filename", storageName);

        return new HttpResponseIO(200).json(result);
    }

    /** Dithered and resized as the options say; the response reports this image's size. */
    private PixelImage prepare(PixelImage image, JSONObject options) throws Exception {
        // dithering?
        if (options.has("dithering")) {
            String dithering = options.getString("dithering");
            if (!dithering.equals("FloydSteinbergDithering"))
                throw new Exception(dithering + " dithering not support");
            image.transform(new FloydSteinbergDithering());
        }

        // scale
        if (options.has("resize")) {
            JSONObject resize = options.getJSONObject("resize");
            int maxWidth = resize.optInt("width", image.getWidth());
            int maxHeight = resize.optInt("height", image.getHeight());
            image = image.createScaled(maxWidth, maxHeight);
        }
        return image;
    }

    private byte[] convert(PixelImage image, JSONObject options) throws Exception {
        // threshold
        final int threshold = Raster.calculateOtsuThreshold(image);

        // compile
        String toFormat = options.optString("toFormat", "zpl");

        switch (toFormat) {
            case "zpl":
                ZplLabel zpl = new ZplLabel();
                zpl.addImage(0, 0, image, threshold);
                return zpl.toBytes("UTF-8");

            case "esc-pos":
                try (ByteArrayOutputStream out = IOUtils.arrayOutputStream()) {
                    EscPos escPos = new EscPos(out);
                    escPos.init();
                    escPos.write(image, new BitImageConfig(threshold).setJustification(EscPos.Justification.Center));
                    return out.toByteArray();
                }

            case "tspl":
                TsplLabel tspl = new TsplLabel();
                tspl.addCommand("CLS");
                tspl.addCommand("CODEPAGE 1252");
                tspl.addImage(0, 0, image, threshold);
                tspl.setCopies(1);
                tspl.addCommand("CLS");
                return tspl.toBytes();

            default:
                throw new Exception(toFormat + " format not support");
        }
    }


}
