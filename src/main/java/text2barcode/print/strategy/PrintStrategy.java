package text2barcode.print.strategy;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.printer.PrinterSocket;

import java.util.List;

import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintListener;

/**
 * PrintStrategy is an interface that defines the contract for different printing strategies.
 * It provides methods for printing raw data and graphics images to one or more printers.
 */
public interface PrintStrategy {

    /**
     * Prints raw data to the specified list of printers.
     *
     * @param printers A list of PrinterSocket objects representing the target printers.
     * @param data     The raw data to be printed as a String.
     * @param template The T2bTemplate containing configuration for the print job.
     * @param listener The PrintListener to handle print events.
     * @throws Exception If an error occurs during the printing process.
     */
    void printRaw(List<PrinterSocket> printers, String data, T2bTemplate template, PrintListener listener) throws Exception;

    /**
     * Prints a graphics image to the specified list of printers.
     *
     * @param printers A list of PrinterSocket objects representing the target printers.
     * @param image    The PixelImage to be printed.
     * @param template The T2bTemplate containing configuration for the print job.
     * @param listener The PrintListener to handle print events.
     * @throws Exception If an error occurs during the printing process.
     */
    void printGraphics(List<PrinterSocket> printers, PixelImage image, T2bTemplate template, PrintListener listener) throws Exception;
}
