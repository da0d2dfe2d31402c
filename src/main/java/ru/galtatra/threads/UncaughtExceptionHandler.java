/*
 * Logs each throwable that ends a thread, with the thread's name and the stack trace, at error
 * level of the shared Log.
 */
package ru.galtatra.threads;

import ru.galtatra.util.logging.Log;

/**
 * Logs what a thread leaves uncaught.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static Log logger = Log.getInstance();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        logger.e("Uncaught exception in thread " + thread.getName(), e);
    }
}
