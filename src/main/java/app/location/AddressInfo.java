package app.location;

/**
 * Address parts from the geocoder; the country code is reduced to a language code when
 * constructed.
 */
public class AddressInfo {

        private String locality;
        private String thoroughfare;
        private String postalCode;
        private int languageCode;

        AddressInfo(String thoroughfare, String locality, String postalCode, String countryCode) {
                this.thoroughfare = thoroughfare;
                this.locality = locality;
                this.postalCode = postalCode;
                // Country codes other than EN and FR, for example "DE" or "CH", become 0.
                languageCode = LanguageCodes.parseLanguageCode(countryCode);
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
