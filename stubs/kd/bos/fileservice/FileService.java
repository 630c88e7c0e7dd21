/* Stand-in for the host platform API: files by path: gives the bytes that were put there, or no stream. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    public void put(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
