package foundation.cache.wrapper;

/**
 * Raised by the file cache when its store fails or holds no value for a key.
 */
public class FileCacheException extends Exception {

    public FileCacheException(String message) {
        super(message);
    }
}
