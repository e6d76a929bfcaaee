// Stand-in for the platform class of this name.
package kd.bos.cache;

public class CacheFactory {
    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
