/*
 * Maps language strings to integer codes and back: DE is 0, EN is 1, FR is 2.
 */
package app.location;

public abstract class LanguageCodes {

    public static String languageCodeToName(int code) {
        switch(code) {
            case 0: return "DE";
            case 1: return "EN";
            case 2: return "FR";
            default: return "";
        }
    }

    public static int parseLanguageCode(String languageCode) {

        // Matching ignores case, so "fr" gives 2; any other language also gives 0.
        switch(languageCode.toUpperCase()) {
            case "EN": return 1;
            case "FR": return 2;
            default: return 0;
        }

    }
}
