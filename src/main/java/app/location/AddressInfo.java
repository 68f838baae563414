package app.location;

/**
 * Address parts from the geocoder; the locale's language is reduced to a language code when
 * constructed.
 */
public class AddressInfo {

        private String locality;
        private String thoroughfare;
        private String postalCode;
        private int languageCode;

        AddressInfo(String thoroughfare, String locality, String postalCode, String language) {
                this.thoroughfare = thoroughfare;
                this.locality = locality;
                this.postalCode = postalCode;
                // Languages other than EN and FR, for example "DE" or "IT", become 0.
                languageCode = LanguageCodes.parseLanguageCode(language);
        }

        public String getLocality() {
                return locality;
        }

        public int getLanguageCode() {
                return languageCode;
        }

        public String getThoroughfare() {
                return thoroughfare;
        }

        public String getPostalCode() {
                return postalCode;
        }
}
