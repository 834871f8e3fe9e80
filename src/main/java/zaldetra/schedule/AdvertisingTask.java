package zaldetra.schedule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import juno.http.HttpRequest;
import juno.http.convert.generic.FileResponseBodyConverter;
import juno.io.Files;
import juno.io.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.config.AppConfigs;
import zaldetra.model.Advertising;
import text2barcode.utils.FileManager;
import text2barcode.license.LicenseManager;
import text2barcode.utils.Log;

/**
 * Free-version banner refresh. Each run fetches the ad list, stores it as current-ads.json, and
 * rebuilds the ad table and the banner folder only when that file differs from cache-ads.json.
 */
public class AdvertisingTask extends TimerTask {
    private static final String ADS_DIR = AppConfigs.ADVERTISING_DIRECTORY;
    private static final String BANNER_DIR = Paths.join(ADS_DIR, "banners");
    private static final String CURRENT_ADS = Paths.join(ADS_DIR, "current-ads.json");
    private static final String CACHE_ADS = Paths.join(ADS_DIR, "cache-ads.json");

    @Override
    public void run() {
        // A paid key skips the whole refresh, so the table, banners and cache files are left as
        // they were.
        if (LicenseManager.get().isActiveKey()) {
            // Si se tiene una licencia de pago, los anuncios
            // quedan deshabilitados
            return;
        }

        // La versión gratuita cargará anuncios
        try {
            // Any failure is only printed, so one bad run never cancels the timer and the next run
            // tries again.
            validAdvertisingCache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compara la información de los anuncios encontrados en el servidor con
     * los anuncios cargados en cache y actualiza.
     *
     * @throws Exception
     */
    private void validAdvertisingCache() throws Exception {
        Log.d("AdvertisingService.validAdvertisingCache");
        // Resolved before the fetch, but it is checked for existence only after current-ads.json
        // is written.
        File cacheFile = FileManager.file(CACHE_ADS);

        // Traer los datos de anunciantes desde internet
        JSONObject currentAds = advertisedByLocation();
        // current-ads.json is overwritten on every run, even when nothing changed, because it is
        // the file compared against the cache.
        File currentAdsFile = FileManager.file(CURRENT_ADS);

        // Guardar los anuncios actuales en 'current-ads.json'
        Files.write(currentAdsFile, currentAds.toString(1), false, "UTF-8");

        // No cache file means no earlier successful rebuild, so a full rebuild happens without
        // comparing.
        if (!cacheFile.exists()) {
            // Pero si no existia 'cache-ads.json' entonces hubiera significado un registro nuevo, asi
            // que se debera actualizar los datos y descargar los gifs
            updateAdvertisingCache(currentAds, currentAdsFile);
            return;
        }
        
        // Existe 'cache-ads.json' se debera buscar diferencias entre los datos servidor y los guardados localmente
        if (FileManager.compareByByte(currentAdsFile, cacheFile) != -1) {
            updateAdvertisingCache(currentAds, currentAdsFile);
        } 
    }    

    /**
     * @return Obtiene la lista de anunciantes de la api
     * @throws Exception Error de conexion
     */
    public JSONObject advertisedByLocation() throws Exception {
        Log.d("AdvertisingService.advertisedByLocation");
        PortalApi portalApi = PortalApi.get();
        JSONObject result = portalApi.advertisedByLocation().sync();
        // A status of "error" becomes an exception carrying the server message, so the caller
        // writes no files.
        if ("error".equals(result.optString("status"))) {
            throw new Exception(result.optString("message"));
        }
        return result;
    }

    /**
     * Actualiza la tabla de anuncios y tambien actualiza el cache de datos. Y
     * entonces se vuelven a descargar los gifs.
     *
     * @param currentAds Data obtenida de 'current-ads.json'.
     * @param currentAdsFile File que debe actualizar 'cache-ads.json'
     * @throws Exception Algun error al copiar los archivos
     */
    private void updateAdvertisingCache(JSONObject currentAds, File currentAdsFile) throws Exception {
        Log.d("AdvertisingService.updateAdvertisingCache");
        // Cargar los anuncios anteriores desde la base de datos
        List<Advertising> oldRecords = Advertising.dao.all();

        // Elimina todos los registros de la tabla de anuncios
        Advertising.dao.deleteAll();

        // Elimina todas las pancartas descargadas anteriormente
        clearBanners();

        // Los nuevos que van a agregar
        List<Advertising> newRecords = new ArrayList<>();

        // Leer toda la lista de anuncios
        JSONArray message = currentAds.optJSONArray("message");

        // La url base es la indicadora de donde se deben cargar los banners
        String baseUrl = currentAds.optString("url");

        // Obtener y guardar información de los anuncios
        for (int i = 0; i < message.length(); i++) {
            JSONObject ads = message.optJSONObject(i);
            if (ads == null) {
                continue;
            }

            // Skip entries without payment data
            JSONObject markpayment = ads.optJSONObject("Markpayment");
            if (markpayment == null) {
                continue;
            }

            // Skip entries without a free version
            JSONObject freemium = markpayment.optJSONObject("Freemium");
            if (freemium == null) {
                continue;
            }

            // links is indexed by the banner position, so it needs at least as many entries as
            // banners. Otherwise getString throws and the rebuild stops partway.
            JSONArray links = freemium.getJSONArray("link");
            JSONArray banners = freemium.getJSONArray("banners");

            for (int j = 0; j < banners.length(); j++) {
                Advertising advertising = new Advertising();
                advertising.pageUrl = links.getString(j);
                advertising.email = freemium.optString("email");
                advertising.phone = freemium.optString("phone");
                advertising.whatsapp = freemium.optString("whatsapp");
                advertising.bannerName = banners.optString(j);
                advertising.wasShown = Advertising.wasShown(advertising.bannerName, oldRecords);

                // Dowload banner an save path
                File banner = dowloadBanner(baseUrl, advertising.bannerName);
                // A rejected name or an empty download still saves the record, only without a
                // bannerPath.
                if (banner != null) {
                    advertising.bannerPath = banner.toString();
                }

                // Add new register in memory
                newRecords.add(advertising);
            }
        }

        // Guardar todos los nuevos registros en la base de datos
        Advertising.dao.save(newRecords);

        // Actualizar cache-ads.json
        File cacheFile = FileManager.file(CACHE_ADS);
        // Copied only after all rows are saved, so the cache matches the server data only when a
        // rebuild completed.
        Files.copy(currentAdsFile, cacheFile);
    }

    static void clearBanners() {
        File dir = FileManager.dir(BANNER_DIR);
        FileManager.delete(dir.listFiles());
    }

    static File dowloadBanner(String baseUrl, String name) throws Exception {
        Log.d("AdvertisingService.dowloadBanner url:%s name:%s", baseUrl, name);
        // Names that resolve outside the banner folder, for example "../x.gif", are refused before
        // any request is made.
        if (!isInsideBannerDir(name)) {
            Log.d("AdvertisingService.dowloadBanner invalid name:%s", name);
            return null;
        }
        HttpRequest request = new HttpRequest("GET", baseUrl + name);
        FileResponseBodyConverter convert = new FileResponseBodyConverter().setDir(BANNER_DIR).setName(name);
        return request.send(convert);
    }

    private static boolean isInsideBannerDir(String name) throws Exception {
        // Both paths are canonicalised so that ".." segments and links are resolved before the
        // prefix check.
        File base = new File(BANNER_DIR).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Prints the raw ad response for manual inspection. The schedule does not use it.
     */
    public static void main(String[] args) throws Exception {
        PortalApi portalApi = PortalApi.get();
        JSONObject result = portalApi.advertisedByLocation().sync();
        System.out.println(result.toString(1));
    }
}
