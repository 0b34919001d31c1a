/*
 * Logs an uncaught throwable, then passes it to the default handler that was in place when this
 * object was built. The log write is awaited for up to five seconds so the record can be written
 * before that handler may end the process.
 */
package com.soldenix.clickmobile.marsupials.exceptions;

import android.os.AsyncTask;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;

import java.util.concurrent.TimeUnit;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{

    LogManager logManager = LogManager.getLogManager();
    final String TAG = "UncaughtExceptionHandler";
    Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler()
    {
        // Captured at construction, so this is whichever handler was the default before this one
        // is installed.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        // Written before the previous default handler runs, which may end the process.
        AsyncTask<Void, Void, Void> write = logManager.WriteLog(TAG, LogManager.LogLevel.error, "Uncaught Exception Handler: " , throwable.getStackTrace(), throwable);
        try {
            if (write != null)
                write.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // handed on unwritten
        }

        if (defaultHandler!=null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
