package unnamed;

/** The billing settings: the price of one SMS in jiao, and the purchase report (off). */
public final class Game {
    public static int unitPrice = 20;
    public static boolean reportEnabled;
    public static String reportPrefix = "";
    public static String channelId = "";
    public static String gameId = "";

    // the [PRICE] of the confirm texts: one SMS in yuan
    public static String formatPrice(boolean b) {
        return String.valueOf(unitPrice / 10);
    }

    public static String userId() {
        return "";
    }
}
