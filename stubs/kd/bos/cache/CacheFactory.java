/* Stand-in for the host platform API: gives the temp file cache, files by their download URL. */
package kd.bos.cache;

import kd.bos.fileservice.FileService;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final FileService tempFileCache = new FileService();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public FileService getTempFileCache() {
        return tempFileCache;
    }
}
