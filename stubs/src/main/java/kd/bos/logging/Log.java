/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.logging;

import org.slf4j.Logger;

/** Hands on to slf4j, which formats "{}" and a trailing exception. */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
