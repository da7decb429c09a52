/*
 * Turns an IConversion body into request bytes and pairs each encoding with the Content-Type
 * header that matches it. One class sends JSON from toJSON and the other sends a form string from
 * toMap, so a caller takes the header and the bytes from the same instance.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class ContentTypeDefinition {

    /**
     * The request properties a content type sets (before the caller's headers) and how it turns
     * a body into bytes.
     */
    public interface ContentTypeInterface {
        Map<String, String> getRequestProperties();

        byte[] encodeData(IConversion conversion) throws Exception;
    }

    public static final class ApplicationJSON implements ContentTypeInterface {
        @Override
        public Map<String, String> getRequestProperties() {
            return Collections.singletonMap("Content-Type", "application/json");
        }

        @Override
        public byte[] encodeData(IConversion conversion) {
            // The JSON text is written out once and sent as UTF-8 bytes, and no charset is added
            // to the header.
            return conversion.toJSON().toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    public static final class FormURLEncoded implements ContentTypeInterface {
        @Override
        public Map<String, String> getRequestProperties() {
            return Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded");
        }

        /**
         * key=value pairs joined by '&', both URL-encoded as UTF-8; a null value skips its pair.
         */
        @Override
        public byte[] encodeData(IConversion conversion) throws UnsupportedEncodingException {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : conversion.toMap().entrySet()) {
                // The null check runs before the separator is added, so a null value leaves no
                // stray '&'. With order_note=null the test gets
                // order_amount=5&customer_name=A+%26+B.
                if (entry.getValue() == null) continue;
                // The separator goes before every pair but the first, and an empty map gives an
                // empty body.
                if (form.length() > 0) form.append('&');
                // URLEncoder writes a space as '+' and '&' as %26, so "A & B" cannot split the
                // pair.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return form.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
