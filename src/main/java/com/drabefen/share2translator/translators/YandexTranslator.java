/*
 * Supplies the Yandex-specific pieces to PremiumTranslator: the request URL for each translation,
 * unchanged language codes, a fixed weight and the languages it leaves out.
 */
package com.drabefen.share2translator.translators;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class YandexTranslator extends PremiumTranslator {

    public YandexTranslator(Context context) {
        super(context);
    }

    @Override
    public String getServiceName () {
        return "Yandex translate";
    }

    @Override
    protected String getUrl(String from, String to, String text) {
        // An auto-detected source puts _auto_ in the source path segment, so the URL has one
        // segment fewer; otherwise from, to and text fill three segments.
        return autoDetectKey.equals(from)
                ? String.format("https://service.example:9601/v2/translate/yandex/_auto_/%1$s/%2$s", to, text)
                : String.format("https://service.example:9601/v2/translate/yandex/%1$s/%2$s/%3$s", from, to, text);
    }

    @Override
    public int getWeight() {
        return 100;
    }

    @Override
    protected String replaceLanguageCode(String languageCode) {
        // Codes pass through as given.
        return languageCode;
    }

    @Override
    public List<String> getNotSupportedLanguages() {
        return Arrays.asList("hi", "tlh", "yi");
    }


}
