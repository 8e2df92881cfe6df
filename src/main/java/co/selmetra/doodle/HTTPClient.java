/*
 * Downloads whatever a URL returns into a byte array. getBytes opens the connection and buffers
 * its stream, and readBytes copies it in 1024-byte chunks until read reports the end of the
 * stream. The stream is closed in finally even when reading throws.
 */
package co.selmetra.doodle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HTTPClient {
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * A malformed URL or a failed connection throws IOException before the stream exists, so there
     * is nothing to close then.
     */
    public byte[] getBytes(String path) throws IOException{
        URL url = new URL(path);
        URLConnection ucon = url.openConnection();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                ucon.getInputStream());
        byte[] response;
        try {
            response = readBytes(bufferedInputStream);
        } finally {
            bufferedInputStream.close();
        }
        return response;
    }

}
