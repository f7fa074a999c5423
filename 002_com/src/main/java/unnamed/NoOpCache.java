/*
 * Cache that stores nothing: getFile always returns null, and addListener and clear do nothing.
 */
package unnamed;

import java.io.File;

public class NoOpCache implements Cache {
    @Override
    public File getFile(CacheKey cacheKey) {
        return null;
    }

    @Override
    public void addListener(CacheKey cacheKey, Cache.Listener listener) {
    }

    @Override
    public void clear() {
    }
}
