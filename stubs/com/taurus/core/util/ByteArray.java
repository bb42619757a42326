// Stand-in for the platform framework's byte buffer (com.taurus.core.util), which no registry serves;
// compress() is zlib (java.util.zip).
package com.taurus.core.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class ByteArray {
    private byte[] data;

    public ByteArray(byte[] data) {
        this.data = data;
    }

    public void compress() {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        data = out.toByteArray();
    }

    public byte[] bytes() {
        return data;
    }
}
