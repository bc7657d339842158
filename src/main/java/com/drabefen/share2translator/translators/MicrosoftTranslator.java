/*
 * A premium translator that requests a proxy URL built from the source, target and text. It maps a
 * few codes to script-specific forms and excludes languages it does not support.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class MicrosoftTranslator extends PremiumTranslator {
    public MicrosoftTranslator(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "Microsoft translator";
    }

    @Override
    protected String getUrl(String from, String to, String text) {
        if (autoDetectKey.equals(from)) {
            // An auto-detect source uses the "_auto_" path segment instead of a source code.
            return String.format("https://translator.example:9601/v2/translate/microsoft/_auto_/%1$s/%2$s", to, text);
        }

        return String.format("https://translator.example:9601/v2/translate/microsoft/%1$s/%2$s/%3$s", from, to, text);
    }

    @Override
    public int getWeight() {
        // Compared with 100 for each free translator, this is picked about 1 time in 11 when all
        // three are available.
        return 20;
    }

    @Override
    protected String replaceLanguageCode(String languageCode) {
        // For example, "zh" becomes "zh-CHS"; every other code passes through unchanged.
        if ("zh".equals(languageCode)) {
            languageCode = "zh-CHS";
        } else if ("bs".equals(languageCode)) {
            languageCode = "bs-Latn";
        } else if ("sr".equals(languageCode))  {
            languageCode = "sr-Cyrl";
        }

        return languageCode;
    }

    @Override
    public List<String> getNotSupportedLanguages() {
        return Arrays.asList("mk", "be", "sq", "hy", "ka", "gl", "az", "la", "yi", "is", "tt", "uz", "mn", "ky", "kk", "af");
    }
}
