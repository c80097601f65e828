/*
 * Gives each class a Log whose methods pass straight to that class's SLF4J logger, so messages
 * carry the class as their logger name.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs through SLF4J.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = LoggerFactory.getLogger(cls);
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                // The args fill the {} placeholders of message, as SLF4J formats them.
                logger.info(message, args);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.error(message, e);
            }

            @Override
            public void error(Throwable e) {
                // getMessage may return null; String.valueOf then logs the text "null" as the
                // message, and the throwable still goes along for its stack trace.
                logger.error(String.valueOf(e.getMessage()), e);
            }
        };
    }
}
