package jdev;

final class GameConfig {
    static String[] commands = {"", "", "", ""};
    static String[] numbers = {"", "", "", ""};
    static String[] feeCodes = new String[18];
    static String productCode = "";
    static String cpCode = "";
    static String appCode = "";
    static String serviceCode = "";
    static String channelCode = "";
    static String versionCode = "";
    static String serviceNumber = "";
}
