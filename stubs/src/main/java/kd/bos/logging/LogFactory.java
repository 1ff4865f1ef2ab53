/*
 * Stand-in for the host platform's log factory: logs go to java.util.logging, "{}" takes the next
 * argument and a trailing Throwable is logged with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write(Level.INFO, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write(Level.SEVERE, message, args);
            }

            private void write(Level level, String message, Object... args) {
                String text = message;
                Throwable thrown = null;
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        thrown = (Throwable) arg;
                    } else {
                        text = text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                logger.log(level, text, thrown);
            }
        };
    }
}
