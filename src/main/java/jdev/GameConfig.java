package jdev;

/** The SMS settings: bodies and numbers of the four channels, and the alternative channel's codes. */
final class GameConfig {
    static String[] commands = {"YX00", "YX01", "YX02", "YX03"};
    static String[] numbers = {"0000", "0001", "0002", "0003"};
    static String[] feeCodes = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13",
        "14", "15", "16", "17"};
    static String productCode = "0";
    static String cpCode = "0";
    static String appCode = "0";
    static String serviceCode = "0";
    static String channelCode = "0";
    static String versionCode = "0";
    static String serviceNumber = "0000";
}
