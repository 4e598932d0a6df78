package jp.dorravel.lib.payment.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text reads and writes in UTF-8. A failure is logged, not thrown: spit then writes
 * nothing and slurp returns null.
 */
public class IO {

    public static void spit(File file, String text) {
        try {
            Files.write(file.toPath(), String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            PurchaseLog.loge("[io] cannot write %s: %s", file, e);
        }
    }

    public static String slurp(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PurchaseLog.loge("[io] cannot read %s: %s", file, e);
            return null;
        }
    }
}
