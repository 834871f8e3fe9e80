package zaldetra.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.VendorStandIn;
import text2barcode.api.Labelary;
import text2barcode.utils.FileManager;
import text2barcode.utils.SslUtils;

/** The vendor's web services and the label renderer, reached by host name on the stand-in. */
class VendorClientsTest {

  @BeforeAll
  static void standIn() throws Exception {
    VendorStandIn.start();
    // As App.main does first: the stand-in stays trusted with the JDK's CAs added.
    SslUtils.installMergedTrustManager();
  }

  @Test
  void portalAndTemplatesZip() throws Exception {
    // stores() asks ipLocation for the country first.
    JSONObject stores = PortalApi.get().stores().sync();
    assertEquals("MX", stores.getJSONArray("message").getJSONObject(0).getString("countryIso"));
    // AboutDialog deactivates only an active key, which none can be here; AppTest covers activation and trial.
    assertFalse(PortalApi.get().deactivate("ABCD-1234-EFGH-5678-IJKL").sync().optString("message").isEmpty());

    File zip = TemplatesApi.get().downloadzip().sync();
    try(ZipFile entries = new ZipFile(zip)) {
      assertEquals(new File(FileManager.userTmpDir), zip.getParentFile());
      assertEquals("PDF Label Cut.txt", entries.entries().nextElement().getName());
    }
    finally {
      zip.delete();
    }
  }

  @Test
  void labelaryRendersAnImage() throws Exception {
    Labelary.Request request = new Labelary.Request("^XA^FO50,50^A0N,40,40^FDHello^FS^XZ");
    request.returnType = "image/png";
    // The label size in the path keeps its decimal point where the locale writes a comma.
    Locale locale = Locale.getDefault();
    Locale.setDefault(new Locale("es", "ES"));
    Labelary.Response response;
    try {
      response = Labelary.renderLabel(request);
    }
    finally {
      Locale.setDefault(locale);
    }
    assertEquals(1, response.resultCount);
    assertEquals(813, ImageIO.read(new ByteArrayInputStream(response.data)).getWidth()); // 4 in at 8 dpmm
  }
}
