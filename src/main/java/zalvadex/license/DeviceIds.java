package zalvadex.license;

public final class DeviceIds {
    private DeviceIds() { }
    public static String shortId(String legacy) { throw new UnsupportedOperationException(); }
    public static String display(String legacy) { throw new UnsupportedOperationException(); }
    public static boolean same(String a, String b) { throw new UnsupportedOperationException(); }
}
