/*
 * Translates text through a signed HTTP GET and returns the raw JSON answer, which TranslateResult
 * is shaped to read. getTransResult builds the query string from the URL-encoded parameters, a
 * fresh salt and an MD5 signature. It reads the whole response body as UTF-8 and disconnects in
 * every case. encode and md5 are its only helpers, and each fixes UTF-8 as the byte encoding.
 */
package com.renvifen.scanner.translate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The translation API: a GET signed with MD5(appid + text + salt + key). Blocks: call it off the
 * main thread.
 */
public class TransApi {
    private static final String TRANS_API_HOST = "http://translate-api.example/api/trans/vip/translate";
    private static final String APP_ID = "YOUR_TRANSLATE_APP_ID";
    private static final String SECURITY_KEY = "YOUR_TRANSLATE_KEY";

    /**
     * The API's JSON answer for query translated from one language code to another, or null when
     * the request fails.
     */
    public String getTransResult(String query, String from, String to) {
        // The salt is the current time in milliseconds, so two calls within the same millisecond
        // sign identically.
        String salt = String.valueOf(System.currentTimeMillis());
        try {
            // The signature hashes the raw query while the URL carries its encoded form, so the
            // server must decode q before checking sign.
            String url = TRANS_API_HOST + "?q=" + encode(query) + "&from=" + encode(from) + "&to=" + encode(to)
                    + "&appid=" + APP_ID + "&salt=" + salt + "&sign=" + md5(APP_ID + query + salt + SECURITY_KEY);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read reports no bytes, which covers answers of
                // any length.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, an HTTP error status included, ends here; the caller gets null and
            // must check for it before parsing.
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String md5(String text) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // A signum of 1 makes the digest non-negative, and %032x pads with leading zeros. A
            // digest whose first byte is 0x0a would otherwise print 31 hex digits, not 32, and the
            // signature would not match.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Unreachable on a standard JVM or Android, since every platform must provide MD5; it
            // is rethrown unchecked so callers only handle IOException.
            throw new IllegalStateException(e);
        }
    }
}
