/*
 * Renders ZPL label code into a PDF or image through the public Labelary HTTP API. A caller builds
 * a Request from ZPL text, bytes, a file or a ready body, sets its public fields, and passes it to
 * renderLabel. renderLabel checks the size, builds the URL from density, dimensions and optional
 * index, posts the body, turns known error codes into exceptions, and returns a Response holding
 * the bytes and the label count. Response.storeAs then writes those bytes to a file.
 */
package text2barcode.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.http.RequestBody;
import juno.util.Convert;

import text2barcode.utils.Log;

public class Labelary {
    /**
     * The size check runs before any network call, so an oversized label fails without a request
     * being sent.
     */
    public static Response renderLabel(Request request) throws Exception {
        validateLabelSize(request.widthInches, request.heightInches);
        Log.d("Labelary.renderLabel: " + request);

        // URL
        String url = String.format(Locale.ROOT, "http://api.labelary.com/v1/printers/%ddpmm/labels/%.2fx%.2f/",
            request.density.dpmm, request.widthInches, request.heightInches);
        // The URL above is formatted with Locale.ROOT so the dimensions always use a dot as the
        // decimal separator. With the defaults it ends in printers/8dpmm/labels/4.00x6.00/. A
        // non-negative index adds one more segment, for example 0/, while the default of -1 leaves
        // it off.
        if (request.index >= 0) {
            url += (request.index + "/");
        }

        HttpRequest httpRequest = HttpRequest.post(url, request.body);
        // Accept picks the output format (application/pdf by default, image/png in main). The
        // rotation is sent as text in X-Rotation.
        httpRequest.addHeader("Accept", request.returnType);
        httpRequest.addHeader("X-Rotation", Convert.toString(request.rotation));

        // try-with-resources closes the response whether the bytes are read or an exception is
        // thrown.
        try (HttpResponse httpResponse = httpRequest.send()) {
            // Only 400, 413 and 429 raise an exception here. Any other status code, including
            // other errors, falls through to the label count check.
            throwResponse(httpResponse.code);

            // X-Total-Count gives the number of labels the server produced. A count of zero ends
            // in an exception instead of returning empty data.
            int resultCount = Convert.toInt(httpResponse.headers.getValue("X-Total-Count"));
            if (resultCount == 0) {
                throw new RuntimeException("The document does not contain sheets");
            }

            Response result = new Response();
            result.resultCount = resultCount;
            result.data = httpResponse.readBytes();
            return result;
        }
    }

    /**
     * The limit is inclusive: 15 passes and 15.01 fails. Zero or negative sizes are not checked
     * here and are left to the server, whose 400 reply is reported as an invalid width.
     */
    private static void validateLabelSize(float width, float height) {
        if (width > 15 || height > 15) {
            throw new RuntimeException("Maximum label size of 15 x 15 inches");
        }
    }

    /**
     * The switch has no default, so any status code not listed returns normally.
     */
    private static void throwResponse(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                throw new RuntimeException("Response code: " + responseCode + ", Invalid label width; width must be between 0.001 inches and 15.0 inches");
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                throw new RuntimeException("Response code: " + responseCode + ", Maximum label count (50) exceeded");
            case 429:
                throw new RuntimeException("Response code: " + responseCode + ", Too Many Request");
        }
    }

    /**
     * Each constant maps a printer resolution to dots per millimetre, which is the unit the URL
     * uses. For example, DPI_203 gives 8, and getLabelaryValue turns that into 8dpmm.
     */
    public enum PrintDensity {

        DPI_152(6),
        DPI_203(8),
        DPI_300(12),
        DPI_600(24);

        private final int dpmm;

        PrintDensity(int dpmm) {
            this.dpmm = dpmm;
        }

        public int getDpmm() {
            return dpmm;
        }

        public String getLabelaryValue() {
            return dpmm + "dpmm";
        }
    }

    /**
     * The defaults describe a 4 x 6 inch label at 8 dpmm, returned as PDF, with no index segment
     * and no rotation. All fields except body are public and mutable, so set them before calling
     * renderLabel.
     */
    public static class Request {
        public Charset charset = Charset.forName("UTF-8");
        public PrintDensity density = PrintDensity.DPI_203;
        public float widthInches = 4;
        public float heightInches = 6;
        public int index = -1;
        public int rotation = 0;
        public String returnType = "application/pdf";

        public final RequestBody body;

        /**
         * Each constructor fixes the body once. The String, File and byte[] versions mark it as
         * application/x-www-form-urlencoded.
         */
        public Request(RequestBody zplBody) {
            this.body = zplBody;
        }

        public Request(String zplContent) {
            this.body = RequestBody.create("application/x-www-form-urlencoded", zplContent);
        }

        public Request(File zplFile) {
            this.body = RequestBody.create("application/x-www-form-urlencoded", zplFile);
        }

        public Request(byte[] zplContent) {
            this.body = RequestBody.create("application/x-www-form-urlencoded", zplContent);
        }

        @Override
        public String toString() {
            return "Request{"
                    + "charset=" + charset
                    + ", density=" + density
                    + ", widthInches=" + widthInches
                    + ", heightInches=" + heightInches
                    + ", index=" + index
                    + ", rotation=" + rotation
                    + ", returnType=" + returnType
                    + ", body=" + body
                    + '}';
        }
    }

    /**
     * resultCount is copied from X-Total-Count. data stays null until renderLabel fills it.
     */
    public static class Response {
        public int resultCount = 0;
        public byte[] data;

        /**
         * FileOutputStream creates dest or truncates it if it exists. Calling this on a Response
         * that renderLabel did not fill passes null to write, which throws.
         */
        public void storeAs(File dest) throws IOException {
            try (FileOutputStream out = new FileOutputStream(dest)) {
                out.write(data);
            }
        }
    }

    /**
     * Sample run that renders the embedded ZPL at 8 dpmm, 4 x 6 inches, index 0, as PNG, and
     * writes the result to a local file.
     */
    public static void main(String[] args) throws Exception {
        String zpl = """
                ^XA

                ^FX Top section with logo, name and address.
                ^CF0,60
                ^FO50,50^GB100,100,100^FS
                ^FO75,75^FR^GB100,100,100^FS
                ^FO93,93^GB40,40,40^FS
                ^FO220,50^FDIntershipping, Inc.^FS
                ^CF0,30
                ^FO220,115^FD1000 Shipping Lane^FS
                ^FO220,155^FDShelbyville TN 38102^FS
                ^FO220,195^FDUnited States (USA)^FS
                ^FO50,250^GB700,3,3^FS

                ^FX Second section with recipient address and permit information.
                ^CFA,30
                ^FO50,300^FDJohn Doe^FS
                ^FO50,340^FD100 Main Street^FS
                ^FO50,380^FDSpringfield TN 39021^FS
                ^FO50,420^FDUnited States (USA)^FS
                ^CFA,15
                ^FO600,300^GB150,150,3^FS
                ^FO638,340^FDPermit^FS
                ^FO638,390^FD123456^FS
                ^FO50,500^GB700,3,3^FS

                ^FX Third section with bar code.
                ^BY5,2,270
                ^FO100,550^BC^FD12345678^FS

                ^FX Fourth section (the two boxes on the bottom).
                ^FO50,900^GB700,250,3^FS
                ^FO400,900^GB3,250,3^FS
                ^CF0,40
                ^FO100,960^FDCtr. X34B-1^FS
                ^FO100,1010^FDREF1 F00B47^FS
                ^FO100,1060^FDREF2 BL4H8^FS
                ^CF0,190
                ^FO470,955^FDCA^FS

                ^XZ""";

        Request request = new Request(zpl);
        request.density = PrintDensity.DPI_203;
        request.widthInches = 4;
        request.heightInches = 6;
        request.index = 0;
        request.returnType = "image/png";

        Response response = renderLabel(request);
        response.storeAs(new File("C:\\Users\\user\\Downloads\\labelary.png"));
    }
}
