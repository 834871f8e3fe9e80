package com.dalvitro.sdk.printer.desktop;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Lazy accessor for printer attributes. Each field is fetched once and
 * cached until {@link #reset()} is called.
 *
 * <p>{@link #driver}, {@link #connection} and {@link #manufacturer} are either
 * pre-populated via {@link #PrinterAttributes(String, String, String)} or read
 * once on first access via {@link CupsUtils#readAttributes(String)}.</p>
 */
public final class PrinterAttributes {

    /**
     * Shared instance. Its printerId is null, so no CUPS read ever fills it and isEmpty stays
     * true.
     */
    public static final PrinterAttributes EMPTY = new PrinterAttributes(null, null, null);

    /**
     * Package-visible so ensureExtraLoaded can copy them from the instance CupsUtils returns.
     */
    volatile String driver;
    volatile String connection;
    volatile String manufacturer;

    /**
     * Guards loading and reset. The caches are volatile, so a cache hit skips the lock.
     */
    private final Object lock = new Object();

    private final String printerId;
    /** Guards {@link #ensureExtraLoaded}; set to true once a read has been attempted. */
    private volatile boolean extraLoaded = false;

    private volatile AttributeSet attributes;
    private volatile String nameCache;
    private volatile String infoCache;
    private volatile PrinterResolution resolutionCache;
    private volatile Media[] mediaCache;

    /**
     * Creates an instance pre-populated with driver, connection and manufacturer metadata.
     *
     * @param pDriver       driver name, or {@code null}
     * @param pConnection   connection type, or {@code null}
     * @param pManufacturer manufacturer, or {@code null}
     */
    public PrinterAttributes(final String pDriver, final String pConnection,
            final String pManufacturer) {
        // A null printerId marks the instance as pre-populated, and ensureExtraLoaded never
        // overwrites these values. For example, " HP " is stored as "HP" and "  " as null.
        this.printerId = null;
        this.driver = emptyToNull(pDriver);
        this.connection = emptyToNull(pConnection);
        this.manufacturer = emptyToNull(pManufacturer);
    }

    /**
     * Creates a lazy instance. Extra metadata ({@code driver}, {@code connection},
     * {@code manufacturer}) is resolved on first access via {@link #ensureExtraLoaded(PrintService)}.
     *
     * @param pPrinterId printer destination name (e.g. CUPS destination)
     */
    public PrinterAttributes(final String pPrinterId) {
        // The three extras start null and stay null until the first getter call with a non-null
        // service.
        this.printerId = pPrinterId;
    }

    /**
     * @return {@code true} when no driver, connection or manufacturer metadata is present
     */
    public boolean isEmpty() {
        return driver == null && connection == null && manufacturer == null;
    }

    /** Clears all cached data so the next access re-fetches from the source. */
    public void reset() {
        // Locked so a reset cannot interleave with a load in progress. On a pre-populated instance
        // the three extras are cleared for good, since nothing reloads them without a printerId.
        synchronized (lock) {
            attributes = null;
            extraLoaded = false;
            driver = null;
            connection = null;
            manufacturer = null;
            nameCache = null;
            infoCache = null;
            resolutionCache = null;
            mediaCache = null;
        }
    }

    /**
     * Returns the {@link AttributeSet} of the supplied {@link PrintService}, caching it for subsequent calls.
     *
     * @param ps the print service to read attributes from; may be {@code null}
     * @return cached or freshly retrieved attribute set; {@code null} when {@code ps} is {@code null} or retrieval fails
     */
    public AttributeSet getAttributes(final PrintService ps) {
        // Double-checked read. The cache is not tied to ps, so once filled it is returned whatever
        // service is passed; switching services requires reset.
        AttributeSet local = attributes;
        if (local != null) {
            return local;
        }
        // A null service is not cached, so a later call with a real service still loads.
        if (ps == null) {
            return null;
        }
        synchronized (lock) {
            local = attributes;
            if (local == null) {
                try {
                    local = ps.getAttributes();
                }
                catch (Throwable ignored) {
                }
                // If the call failed, null is stored and the next call retries.
                attributes = local;
            }
        }
        return local;
    }

    /**
     * Returns a single typed attribute by category from the cached attribute set.
     *
     * @param ps       the print service backing the cached attribute set
     * @param category the attribute category interface (e.g. {@code PrinterName.class})
     * @return the attribute instance, or {@code null} when unsupported, not set, or {@code ps} is {@code null}
     */
    public Attribute getAttribute(final PrintService ps, final Class<?> category) {
        final AttributeSet attrs = getAttributes(ps);
        return attrs != null ? attrs.get(category) : null;
    }

    /**
     * Returns the default value for a single-valued printer attribute.
     *
     * @param ps       print service; may be {@code null} (returns {@code null})
     * @param category attribute category interface (e.g. {@code PrinterResolution.class})
     * @return the default attribute value, or {@code null} when unavailable or unsupported
     */
    public Object getDefaultAttributeValue(final PrintService ps,
            final Class<? extends Attribute> category) {
        if (ps == null) {
            return null;
        }
        try {
            // Not cached, so each call goes to the service. Any exception yields null.
            return ps.getDefaultAttributeValue(category);
        }
        catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the printer name from the {@link PrinterName} attribute or falls back to the stored printer id.
     *
     * @param ps the print service whose attributes should be queried
     * @return the resolved printer name, or the stored printer id when the attribute is absent
     */
    public String getName(final PrintService ps) {
        String local = nameCache;
        if (local != null) {
            return local;
        }
        final PrinterName pn = (PrinterName) getAttribute(ps, PrinterName.class);
        // Falls back to printerId, which is null on pre-populated instances. A null result fails
        // the cache check above and is recomputed each time. A race at worst computes the name
        // twice.
        local = pn != null ? pn.getValue() : printerId;
        nameCache = local;
        return local;
    }

    /**
     * Returns the printer info string from the {@link PrinterInfo} attribute.
     *
     * @param ps the print service whose attributes should be queried
     * @return the printer info string, or {@code null} when the attribute is absent
     */
    public String getInfo(final PrintService ps) {
        String local = infoCache;
        if (local != null) {
            return local;
        }
        final PrinterInfo pi = (PrinterInfo) getAttribute(ps, PrinterInfo.class);
        // An absent info is not remembered, so each call re-reads the cached attribute set.
        local = pi != null ? pi.getValue() : null;
        infoCache = local;
        return local;
    }

    /**
     * Returns the printer resolution via {@link PrinterResolution} default value.
     *
     * @param ps the print service whose attributes should be queried
     * @return the printer resolution, or {@code null} when unavailable
     */
    public PrinterResolution getResolution(final PrintService ps) {
        PrinterResolution local = resolutionCache;
        if (local != null) {
            return local;
        }
        final Object value = getDefaultAttributeValue(ps, PrinterResolution.class);
        // Only a found resolution is cached. When none is available, every call asks the service
        // again.
        if (value instanceof PrinterResolution) {
            local = (PrinterResolution) value;
            resolutionCache = local;
        }
        return local;
    }

    /**
     * Returns the list of supported media sizes by providing the {@link Media} attribute class
     * as the attribute category per the {@code javax.print} contract.
     *
     * @param ps the print service whose supported value list should be queried
     * @return the supported media array; never {@code null} but may be empty
     */
    public Media[] getMedia(final PrintService ps) {
        Media[] local = mediaCache;
        if (local != null) {
            return local;
        }
        // Not cached, unlike the empty array from a failed query below, which stays until reset.
        if (ps == null) {
            return new Media[0];
        }
        try {
            final Object values = ps.getSupportedAttributeValues(Media.class, null, null);
            local = (values instanceof Media[]) ? (Media[]) values : new Media[0];
        }
        catch (Throwable ignored) {
            local = new Media[0];
        }
        // The cached array itself is returned, so a caller's changes show up in later calls.
        mediaCache = local;
        return local;
    }

    /**
     * Returns the printer driver name, read via {@link CupsUtils} for lazy instances.
     *
     * @param ps the print service associated with this printer
     * @return the driver name, or {@code null} when unavailable
     */
    public String getDriver(final PrintService ps) {
        ensureExtraLoaded(ps);
        return driver;
    }

    /**
     * Returns the printer connection type, read via {@link CupsUtils} for lazy instances.
     *
     * @param ps the print service associated with this printer
     * @return the connection type string, or {@code null} when unavailable
     */
    public String getConnection(final PrintService ps) {
        ensureExtraLoaded(ps);
        return connection;
    }

    /**
     * Returns the printer manufacturer, read via {@link CupsUtils} for lazy instances.
     *
     * @param ps the print service associated with this printer
     * @return the manufacturer string, or {@code null} when unavailable
     */
    public String getManufacturer(final PrintService ps) {
        ensureExtraLoaded(ps);
        return manufacturer;
    }

    /**
     * Ensures {@code driver}, {@code connection}, and {@code manufacturer} are populated from
     * {@link CupsUtils#readAttributes(String)}. No-op when {@link #printerId} is {@code null}
     * (pre-populated instance), {@code ps} is {@code null}, or the read has already been attempted.
     *
     * @param ps the print service used to resolve the printer name; may be {@code null}
     */
    private void ensureExtraLoaded(final PrintService ps) {
        if (printerId == null || ps == null) {
            return;
        }
        // Fast path without the lock; extraLoaded is volatile.
        if (extraLoaded) {
            return;
        }
        synchronized (lock) {
            if (extraLoaded) {
                return;
            }
            try {
                // getName may take the same lock through getAttributes. Monitors are reentrant, so
                // this cannot deadlock. The destination is the PrinterName value or, failing that,
                // printerId.
                final PrinterAttributes extras = CupsUtils.readAttributes(getName(ps));
                // A null result leaves the current values untouched.
                if (extras != null) {
                    driver = extras.driver;
                    connection = extras.connection;
                    manufacturer = extras.manufacturer;
                }
            }
            catch (Throwable ignored) {
                // The finally below still runs, so a failed read is not retried until reset.
                return;
            }
            finally {
                extraLoaded = true;
            }
        }
    }

    @Override
    public String toString() {
        // Reads the fields as they are and never triggers a load.
        return "PrinterAttributes{driver='" + driver + "', connection='" + connection
                + "', manufacturer='" + manufacturer + "'}";
    }

    private static String emptyToNull(final String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
