package com.renvifen.scanner.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in: the translation API. English and Spanish are translated by Debian's
 * apertium (apertium-eng-spa); "auto" is zh for text with CJK characters, else en. Any other pair
 * answers each line unchanged. No text answers the API's error (error_code, error_msg), as the API
 * does for a missing parameter.
 */
final class Translator {

    static Map<String, Object> translate(String q, String from, String to) throws IOException, InterruptedException {
        String text = q == null ? "" : q;
        if (text.trim().isEmpty()) {
            return BackendServer.map("error_code", "54000", "error_msg", "PARAM_FROM_TO_OR_Q_EMPTY");
        }
        if ("auto".equals(from)) {
            from = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "zh" : "en";
        }
        String mode = ("en".equals(from) && "spa".equals(to)) ? "eng-spa" : ("spa".equals(from) && "en".equals(to)) ? "spa-eng" : null;
        List<Map<String, Object>> result = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            String dst = mode == null ? line
                    : BackendServer.run(line.getBytes(StandardCharsets.UTF_8), "apertium", "-u", mode).trim();
            result.add(BackendServer.map("src", line, "dst", dst));
        }
        return BackendServer.map("from", from, "to", to, "trans_result", result);
    }
}
