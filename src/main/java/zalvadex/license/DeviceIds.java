package zalvadex.license;

import java.util.Locale;

/**
 * A device has one legacy ID and two derived forms: the short ID (16 hex digits of its SHA-256)
 * for the purchase page and codes, and the display ID, the short ID in groups of four.
 */
public final class DeviceIds {
    private DeviceIds() { }

    public static String shortId(String legacy) { return SignedToken.hash(legacy).substring(0, 16); }

    public static String display(String legacy) { return shortId(legacy).toUpperCase(Locale.ROOT).replaceAll("(.{4})(?!$)", "$1-"); }

    /** True when both values name one device, each given in any of its forms. */
    public static boolean same(String a, String b) {
        if (a == null || b == null || a.isBlank() || b.isBlank()) return false;
        return canonical(a).equals(canonical(b));
    }

    private static String canonical(String value) {
        String compact = value.trim().replace("-", "").toLowerCase(Locale.ROOT);
        return compact.matches("[0-9a-f]{16}") ? compact : shortId(value.trim());
    }
}
