package com.mivorio.dev455392.app1026522;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP(S) into a file, reporting progress to a callback that may cancel. */
final class FileFetcher {
    private FileFetcher() {
    }

    interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Bytes written so far; returns true to cancel the fetch. */
        boolean onProgress(long bytes);

        /** The size announced by the server, 0 if unknown. */
        void setTotalBytes(long total);
    }

    /**
     * Returns true when the whole body is in the file, false when the callback cancelled. A response
     * other than 2xx or of an unacceptable content type throws. A file left incomplete is deleted.
     */
    static boolean fetch(final String uri, final File to, final String acceptHeader,
        final Collection<String> unacceptableTypes, final ProgressCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, 404 gives 4
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            if (type != null && unacceptableTypes != null) {
                for (String unacceptable : unacceptableTypes) {
                    // The type is lower-cased and matched by prefix, so the entries must be lower
                    // case; an entry "text/html" rejects "Text/HTML; charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // getContentLength is -1 when the server sends no length; max turns that into the 0
            // that the callback takes as unknown.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            try (InputStream in = connection.getInputStream()) {
                final OutputStream out = new FileOutputStream(to);
                boolean complete = false;
                try {
                    final byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long next = 0;
                    int count;
                    do {
                        count = in.read(buffer);
                        if (count > 0) {
                            out.write(buffer, 0, count);
                            bytes += count;
                        }
                        // next starts at 0, so the first read is reported; with a chunk size of
                        // 65536 the next report comes once 8192 + 65536 = 73728 bytes are in. End
                        // of stream is always reported, with the final total.
                        if (count < 0 || bytes >= next) {
                            if (callback.onProgress(bytes)) {
                                return false;
                            }
                            next = bytes + callback.getChunkSize();
                        }
                    } while (count >= 0);
                    complete = true;
                    return true;
                } finally {
                    out.close();
                    if (!complete) {
                        to.delete();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
