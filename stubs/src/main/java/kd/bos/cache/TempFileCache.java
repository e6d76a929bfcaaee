// Stand-in for the platform class of this name: the temporary file cache that holds files the
// client uploads, in memory, under URLs containing "tempfile". A stream it hands out reads nothing
// once it is closed.
package kd.bos.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file and returns the URL it is found under. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile://" + UUID.randomUUID() + "/" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no temporary file at " + url);
        }
        return new BufferedInputStream(new ByteArrayInputStream(content));
    }

    public void remove(String url) {
        files.remove(url);
    }
}
