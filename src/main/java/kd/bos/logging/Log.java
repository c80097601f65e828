/*
 * Logging calls the code makes: info with format arguments, warn, and three error forms.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
