package country;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.os.ConfigurationCompat;

import com.sollavia.doorpilot1.R;

import app.location.LanguageCodes;

/**
 * The contact country's name and URI by country id (the codes of LanguageCodes).
 */
public class CountryResolver {

    private final Resources resources;

    public CountryResolver(Context context) {
        resources = context.getApplicationContext().getResources();
    }

    public String getCountryName(int countryId) {
        return resources.getStringArray(R.array.country_names)[countryId];
    }

    public Uri getCountryUri(int countryId) {
        return Uri.parse(resources.getStringArray(R.array.country_uris)[countryId]);
    }

    public String getDefaultCountryName(Context context) {
        return getCountryName(getDefaultCountryId(context));
    }

    public Uri getDefaultCountryUri(Context context) {
        return getCountryUri(getDefaultCountryId(context));
    }

    /**
     * The country id of the context's locale language (DE, EN, FR), as LanguageCodes reads it.
     */
    private int getDefaultCountryId(Context context) {
        return LanguageCodes.parseLanguageCode(
                ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage());
    }
}
