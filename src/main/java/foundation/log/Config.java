/*
 * Holds the ILogger assembled by Builder. The setters only record options, and build() pushes
 * debug, uploader, writer and creator into that logger. The logger must therefore be set before
 * build(), or the first call on it throws NullPointerException.
 */
package foundation.log;

public class Config {
    private ILogger mLogger;

    public ILogger logger() {
        return mLogger;
    }

    public static class Builder {
        ILogger logger;
        boolean debug;
        Writer writer;
        Uploader uploader;
        Creator creator;
        public Builder logger(ILogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder debug(boolean enable) {
            this.debug = enable;
            return this;
        }

        public Builder writer(Writer writer) {
            this.writer = writer;
            return this;
        }

        public Builder uploader(Uploader uploader) {
            this.uploader = uploader;
            return this;
        }

        public Builder creator(Creator creator) {
            this.creator = creator;
            return this;
        }

        public Config build() {
            Config config = new Config();
            config.mLogger = logger;
            // Unset options are pushed as field defaults: debug false and null for the rest. With
            // a Logger, a false debug flag makes willLog refuse every level.
            config.mLogger.debug(debug);
            config.mLogger.uploader(uploader);
            config.mLogger.writer(writer);
            config.mLogger.creator(creator);
            return config;
        }
    }
}
