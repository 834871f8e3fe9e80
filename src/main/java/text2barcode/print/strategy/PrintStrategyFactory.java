package text2barcode.print.strategy;

import text2barcode.models.T2bTemplate;

/**
 * PrintStrategyFactory is a factory class that provides the appropriate PrintStrategy
 * based on the printer mode specified in the T2bTemplate.
 */
public class PrintStrategyFactory {

    /**
     * One instance of each strategy is shared by every PrintContext, so implementations must keep
     * no per-job state.
     */
    private static final PrintStrategy GENERIC = new GenericPrintStrategy();
    private static final PrintStrategy ESC_POS = new EscPosPrintStrategy();
    private static final PrintStrategy ZPL = new ZplPrintStrategy();
    private static final PrintStrategy TSPL = new TsplPrintStrategy();

    /**
     * Returns the appropriate PrintStrategy based on the given T2bTemplate.
     *
     * @param template The T2bTemplate containing the printer mode configuration.
     * @return An instance of a PrintStrategy implementation.
     *         If the template is null or the printer mode is not recognized, a GenericPrintStrategy is returned.
     */
    public static PrintStrategy getStrategy(T2bTemplate template) {
        if (template == null) {
            return GENERIC;
        }

        // A printerMode of 0 or any unlisted value falls back to the generic strategy.
        switch (template.printerMode) {
            case 1: // ZPL
                return ZPL;

            case 2: // ESC/POS
                return ESC_POS;

            case 3: // TSPL
                return TSPL;

            default:
                return GENERIC;
        }
    }
}
