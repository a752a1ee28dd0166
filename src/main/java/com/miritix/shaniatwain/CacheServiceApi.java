package com.miritix.shaniatwain;

/**
 * The download cache as its clients hold it; {@link AudioCacheService} implements it.
 */
public interface CacheServiceApi {
}
