package com.soldenix.clickmobile.marsupials.exceptions;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;

/**
 * Installed as the thread default handler; it keeps whichever handler was the default when it was
 * built and forwards to it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{

    LogManager logManager = LogManager.getLogManager();
    final String TAG = "UncaughtExceptionHandler";
    Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler()
    {
        // Captured at construction, so this must be created before it replaces the default, or it
        // would capture itself and recurse.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        if (defaultHandler!=null)
            defaultHandler.uncaughtException(thread, throwable);

        // Runs after the previous default handler returns; if that handler ends the process, this
        // log line is never written.
        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Uncaught Exception Handler: " , throwable.getStackTrace(), throwable);
    }
}
