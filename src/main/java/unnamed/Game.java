package unnamed;

public final class Game {
    public static int unitPrice = 20;
    public static boolean reportEnabled;
    public static String reportPrefix = "";
    public static String channelId = "";
    public static String gameId = "";

    public static String formatPrice(boolean b) {
        return "";
    }

    public static String userId() {
        return "";
    }
}
