package com.drabefen.share2translator.translators;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.drabefen.share2translator.ResponseHandler;
import com.drabefen.share2translator.Translation;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TranslatorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertError(Translation translation, String description, boolean transientError) {
        assertEquals(description, translation.errorDetails.description);
        assertEquals(description, transientError, translation.errorDetails.transientError);
    }

    private static NetworkResponse status(int code) {
        return new NetworkResponse(code, new byte[0], Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void onErrorClassifiesFailures() throws Exception {
        Method onError = BaseTranslator.class.getDeclaredMethod("onError", ResponseHandler.class, VolleyError.class, String.class);
        onError.setAccessible(true);
        Object[][] cases = {
                { new TimeoutError(), "request timed out", true },
                { new ServerError(status(503)), "server response: 503", true },
                { new ServerError(status(404)), "server response: 404", false },
                { new NoConnectionError(), "error occurred", false },
        };
        for (Object[] c : cases) {
            final Translation[] result = new Translation[1];
            onError.invoke(new GlosbeTranslator(context), (ResponseHandler) translation -> result[0] = translation, c[0], "Glosbe");
            assertError(result[0], (String) c[1], (Boolean) c[2]);
        }
    }

    @Test
    public void parseResponseReadsGoodAndMalformedBodies() {
        GlosbeTranslator glosbe = new GlosbeTranslator(context);
        assertEquals("a, b", glosbe.parseResponse("{\"result\":\"ok\",\"tuc\":[{\"phrase\":{\"text\":\"a\"}},{\"meanings\":[]},{\"phrase\":{\"text\":\"b\"}}]}").translatedText);
        StringBuilder many = new StringBuilder("{\"result\":\"ok\",\"tuc\":[");
        for (int i = 0; i < 12; i++) {
            many.append(i == 0 ? "" : ",").append("{\"phrase\":{\"text\":\"").append(i).append("\"}}");
        }
        assertEquals("0, 1, 2, 3, 4, 5, 6, 7, 8, 9", glosbe.parseResponse(many + "]}").translatedText);
        assertEquals("", glosbe.parseResponse("{\"result\":\"ok\",\"tuc\":[]}").translatedText);
        assertError(glosbe.parseResponse("{\"result\":\"error\"}"), "bad response", true);
        assertError(glosbe.parseResponse("<html>"), "bad response body", false);

        MyMemoryTranslator myMemory = new MyMemoryTranslator(context);
        assertEquals("hola", myMemory.parseResponse("{\"responseData\":{\"translatedText\":\"hola\"}}").translatedText);
        assertError(myMemory.parseResponse("{\"responseStatus\":403}"), "bad response body", false);

        YandexTranslator yandex = new YandexTranslator(context);
        Translation ok = yandex.parseResponse("{\"TranslatedText\":\"Haus\"}");
        assertEquals("Haus", ok.translatedText);
        assertNull(ok.errorDetails);
        assertEquals("", yandex.parseResponse("{}").translatedText);
        assertError(yandex.parseResponse("{\"ErrorDetails\":{\"Description\":\"busy\",\"TransientError\":true}}"), "busy", true);
        assertError(yandex.parseResponse("{\"ErrorDetails\":{\"Description\":\"busy\"}}"), "bad response body", false);
    }

    @Test
    public void languageCodesAndAutoDetectUrls() {
        MicrosoftTranslator microsoft = new MicrosoftTranslator(context);
        assertEquals("zh-CHS", microsoft.replaceLanguageCode("zh"));
        assertEquals("bs-Latn", microsoft.replaceLanguageCode("bs"));
        assertEquals("sr-Cyrl", microsoft.replaceLanguageCode("sr"));
        assertEquals("fr", microsoft.replaceLanguageCode("fr"));
        assertEquals("https://translator.example:9601/v2/translate/microsoft/_auto_/en/a+b",
                microsoft.getUrl(microsoft.replaceLanguageCode(BaseTranslator.autoDetectKey), "en", "a+b"));
        assertEquals("https://translator.example:9601/v2/translate/microsoft/sr-Cyrl/en/a+b",
                microsoft.getUrl(microsoft.replaceLanguageCode("sr"), "en", "a+b"));

        YandexTranslator yandex = new YandexTranslator(context);
        assertEquals("zh", yandex.replaceLanguageCode("zh"));
        assertEquals("https://service.example:9601/v2/translate/yandex/_auto_/en/a+b", yandex.getUrl(BaseTranslator.autoDetectKey, "en", "a+b"));
        assertEquals("https://service.example:9601/v2/translate/yandex/de/en/a+b", yandex.getUrl("de", "en", "a+b"));
    }
}
