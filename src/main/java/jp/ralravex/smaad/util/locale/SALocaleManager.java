/*
 * Loads a table of localized strings from bundled strings.xml resources and serves lookups with a
 * fallback the caller supplies. setLocale clears the shared map and tries the most specific
 * resource folder first: language-country, then language, then the default values folder. It stops
 * at the first one that yields at least one entry. Both public methods are synchronized on the
 * class, guarding the shared map.
 */
package jp.ralravex.smaad.util.locale;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import jp.ralravex.smaad.util.FileUtil;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.StringUtil;
import jp.ralravex.smaad.util.locale.parser.SAStringsXmlParser;

import org.xml.sax.InputSource;

public final class SALocaleManager {
    private static HashMap LANGUAGE = null;

    public static synchronized String get(String key, String ifNull) {
        if (LANGUAGE == null) {
            // The first lookup loads the device's default locale.
            setLocale(Locale.getDefault());
        }
        String result = (String) LANGUAGE.get(key);
        // A missing key and an empty string value both return ifNull.
        return (result == null || result.length() == 0) ? ifNull : result;
    }

    /**
     * Requires LANGUAGE to be non-null, which setLocale ensures. Returns true only when parsing
     * produced at least one entry. If the resource is missing, the reader constructor throws; the
     * error is logged and the result is false.
     */
    private static boolean loadLanguageResource(String language) {
        Logger.debug("load language resource:" + language);
        boolean result = false;
        InputStream inputStream = null;
        BufferedReader reader = null;
        String resourceName = StringUtil.isEmpty(language) ? "values" : "values-" + language;
        try {
            // Tries a path relative to this class's package first, then the same resource as an
            // absolute path through the class loader.
            inputStream = SALocaleManager.class.getResourceAsStream("resource/" + resourceName + "/strings.xml");
            if (inputStream == null) {
                inputStream = SALocaleManager.class.getClassLoader().getResourceAsStream("jp/ralravex/smaad/util/locale/resource/" + resourceName + "/strings.xml");
            }
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(reader);
            final SAStringsXmlParser parser = new SAStringsXmlParser();
            SAXParserFactory.newInstance().newSAXParser().parse(inputSource, parser);
            final HashMap result_map = parser.getMap();
            if (result_map.size() > 0) {
                LANGUAGE.putAll(result_map);
                result = true;
            }
        } catch (Exception e) {
            Logger.debug(resourceName, e);
        } finally {
            FileUtil.closeQuietly(reader);
        }
        return result;
    }

    public static synchronized void setLocale(Locale locale) {
        if (LANGUAGE == null) {
            LANGUAGE = new HashMap<String, String>();
        }

        LANGUAGE.clear();

        // E.g. Locale ja_JP tries values-ja-JP, then values-ja, then values; a locale with no
        // country skips straight to the language folder.
        if (StringUtil.isEmpty(locale.getCountry()) || !loadLanguageResource(locale.getLanguage() + "-" + locale.getCountry())) {
            if (!loadLanguageResource(locale.getLanguage())) {
                loadLanguageResource(null);
            }
        }
    }
}
