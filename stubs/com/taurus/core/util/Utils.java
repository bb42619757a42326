// Stand-in for the platform framework's utilities (com.taurus.core.util), which no registry serves;
// uncompress() is zlib (java.util.zip).
package com.taurus.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class Utils {
    /** Reads the stream to its end and inflates it; null when it holds nothing. */
    public static byte[] uncompress(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        if (raw.length == 0) {
            return null;
        }
        return new InflaterInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
    }
}
