/*
 * Keeps the two bundled rule-set files in a directory matching fixed SHA-256 digests. When a file
 * is absent or different, it is copied again from the app assets, and a file that still does not
 * match is an error. hash streams a file through SHA-256 and returns lowercase hex. prepareRules
 * compares that hex with HASHES by index, so NAMES and HASHES must stay the same length and in the
 * same order.
 */
package com.norlevan.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class Assets {
    private static final String[] NAMES = {"cn-domains.srs", "cn-ips.srs"};
    private static final String[] HASHES = {
        "150ffc9c83f2476b56dcffab10c15a6a9c1f13a8d66fb00c167a218db4d83c09",
        "150ffc9c83f2476b56dcffab10c15a6a9c1f13a8d66fb00c167a218db4d83c09"
    };
    // Copies the bundled rule sets when missing or altered, then verifies their SHA-256.
    static void prepareRules(Context context, File directory) throws Exception {
        for (int index = 0; index < NAMES.length; index++) {
            File file = new File(directory, NAMES[index]);
            // A present file is hashed here, and a mismatch makes the asset copy overwrite it in
            // place.
            if (!file.isFile() || !hash(file).equals(HASHES[index])) {
                try (InputStream input = context.getAssets().open(NAMES[index]);
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
            }
            // Hashed again after any copy, so a damaged asset or a short write throws here instead
            // of going on to the caller.
            if (!hash(file).equals(HASHES[index])) throw new Exception("分流规则校验失败");
        }
    }
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder value = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two hex digits, e.g. byte -1 gives "ff", so
        // the result is always 64 characters.
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
}
