/*
 * Picks one of six supported translations from the device's default locale and writes it into
 * outgoing HTTP headers: the CMIS locale headers, Accept-Language and a token in the User-Agent.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class I18NHelper {

    public enum Translation {
        EN(new Locale("en", "US")),
        FR(new Locale("fr", "FR")),
        DE(new Locale("de", "DE")),
        ES(new Locale("es", "ES")),
        IT(new Locale("it", "IT")),
        PT(new Locale("pt", "BR"));

        private static Translation DEFAULT = EN;

        private final Locale locale;
        private final ImmutableList<String> iso639Lang;
        private final ImmutableList<String> iso3166Country;
        private final ImmutableList<String> acceptLanguage;

        Translation(Locale locale) {
            this.locale = locale;
            iso639Lang = ImmutableList.of(locale.getLanguage());
            iso3166Country = ImmutableList.of(locale.getCountry());
            // For example, pt_BR gives pt-BR.
            acceptLanguage = ImmutableList.of(locale.getLanguage() + "-" + locale.getCountry());
        }

        public String getLanguageId() {
            return locale.getLanguage();
        }

        public static Translation getCurrentTranslation() {
            return forLocale(Locale.getDefault());
        }

        /**
         * Matches on language only, so a device locale of fr_CA yields FR and its fr_FR locale; a
         * language not listed yields EN.
         */
        private static Translation forLocale(Locale locale) {
            final String localeLanguage = locale.getLanguage();
            for (Translation translation : Translation.values()) {
                if (translation.getLanguageId().equals(localeLanguage)) {
                    return translation;
                }
            }
            return DEFAULT;
        }

    }

    public static void configurateHttpHeaders(Map<String, List<String>> httpHeaders) {
        final Translation translation = Translation.getCurrentTranslation();
        // Existing values for these keys are overwritten, not appended.
        httpHeaders.put("org.apache.chemistry.opencmis.locale.iso639", translation.iso639Lang);
        httpHeaders.put("org.apache.chemistry.opencmis.locale.iso3166", translation.iso3166Country);
        httpHeaders.put("Accept-Language", translation.acceptLanguage);
        // add locale to user agent like fr_FR
        final String userAgent = httpHeaders.get("User-Agent").get(0);
        httpHeaders.put("User-Agent", ImmutableList.of(userAgent.replace("%LOCALE%", translation.locale.toString())));
    }

}
