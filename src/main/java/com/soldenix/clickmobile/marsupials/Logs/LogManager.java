/*
 * Writes log reports to the log database in the background and reads them back. LogManager is a
 * lazy singleton. Each WriteLog overload funnels into the five-argument form, which, while a user
 * is signed in, builds a Report with the user name, time and online state and adds it through a
 * DAL on a shared executor. A static counter tracks writes, and after every 1000 or so it
 * constructs a LogDBHandler to trim the database. getLogs reads through the same lazily created
 * DAL. LogLevel orders severities from verbose to wtf.
 */
package com.soldenix.clickmobile.marsupials.Logs;

import android.os.AsyncTask;

import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Security.Authentication;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogManager {
    private static final int num_of_thread = 1;
    private static final int maxWaitingTasks= 10000;
    private static final int maximumPoolSize = 10;
    private static final int keepAliveTime = 0;
    private static LogManager logManager;
    private static int mLogWriteCounter;
    /**
     * One core thread and a queue of 10000 tasks. Extra threads, up to 10, start only once the
     * queue is full, and idle extra threads end at once because keep-alive is zero.
     */
    private static final ThreadPoolExecutor blockingThreadPoolExecutor = new ThreadPoolExecutor(num_of_thread, maximumPoolSize,
        keepAliveTime, TimeUnit.SECONDS,
        new ArrayBlockingQueue<Runnable>(maxWaitingTasks),
        new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    // A task the pool rejects is put into the queue with a blocking put, so the
                    // submitting thread waits for space rather than losing the log line.
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while submitting task", e);
                }
            }
        });
    private DAL dal;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LogManager getLogManager(){
        if (logManager==null){
            logManager= new LogManager();
        }
        return logManager;
    }
    private LogManager(){
        mLogWriteCounter=0;
    }

    public void WriteLog(final String tag, LogLevel logLevel, Exception exception){
        // String.valueOf turns a null exception message into the text "null" rather than passing
        // null on.
        WriteLog(tag, logLevel, String.valueOf(exception.getMessage()), exception.getStackTrace(), exception);
    }

    public void WriteLog(final String tag, LogLevel logLevel, String message){
        WriteLog(tag, logLevel, message, null);
    }

    public void WriteLog(final String tag, LogLevel logLevel, String message, StackTraceElement[] stackTraceElement){
        WriteLog(tag, logLevel, message, stackTraceElement, null);
    }

    /**
     * Returns the write, which a caller may wait for (null when nothing is written).
     */
    public AsyncTask<Void, Void, Void> WriteLog(final String TAG, LogLevel logLevel, String message, StackTraceElement[] stackTraceElement, Throwable exception){
        // isLogable returns true for every level, so only the presence of a current user decides
        // whether anything is written. Otherwise the method returns null.
        if (isLogable(logLevel) && Authentication.getInstance().hasCurrentUser()) {
            return new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The DAL is created on first use and kept in the field. Later writes and
                    // getLogs reuse it.
                    if(dal==null){
                        dal = new DAL(DAL.DBType.LOG);
                    }
                    Report report= new Report(GetUserName(),logLevel, GetCurrentDate(),TAG,GetDeviceInfo(),message,stackTraceElement, exception);
                    dal.AddLogItem(report, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            //Do nothing
                        }

                        @Override
                        public void onError(Exception ex) {
                            // Do nothing
                        }
                    });
                    // The counter is static and is updated from the executor's worker threads.
                    mLogWriteCounter++;
                    // Trim the log database every 1000 writes
                    if(mLogWriteCounter>1000){
                        LogDBHandler logDbHandler=new LogDBHandler();
                        mLogWriteCounter=0;
                    }
                    return null;
                }
            }.executeOnExecutor(blockingThreadPoolExecutor);
        }
        return null;
    }
    public void PurgeLog(){
        // Same as the periodic trim: rows are deleted only when the database file is over 1 MiB.
        LogDBHandler logDbHandler=new LogDBHandler();
    }

    private boolean isLogable(LogLevel logLevel){
        return true;
    }

    private String GetDeviceInfo(){
        DeviceInfo deviceInfo= new DeviceInfo();
        // Produces text such as "Online: true".
        return "Online: " + String.valueOf(deviceInfo.isOnline()) ;
    }

    private String GetUserName(){
        Authentication authentication=Authentication.getInstance();
        return authentication.getCurrentUserName();
    }

    private Long GetCurrentDate(){
        return System.currentTimeMillis();
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the shared DAL when the singleton is collected.
        if(dal!=null) {
            dal.close();
            dal=null;
        }
    }

    public void getLogs(String userName,
                        Date from,
                        Date to,
                        String filters,
                        final ICallback<ArrayList<CenterLog>> callback){
        if (dal == null) {
            dal = new DAL(DAL.DBType.LOG);
        }
        // The wrapper callback passes the result or the error straight through to the caller's
        // callback.
        dal.getLogs(userName, from, to,filters, new ICallback<ArrayList<CenterLog>>() {
            @Override
            public void onSuccess(ArrayList<CenterLog> result) {
                callback.onSuccess(result);
            }
            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public enum LogLevel{
        verbose,
        debug,
        info ,
        warning,
        error,
        wtf;

        public static LogLevel fromString(String level){
            for(LogLevel item:values()){
                // Names are lowercase, so matching ignores the input's case. An unknown name falls
                // back to the first value, verbose. A null level throws NullPointerException.
                if(item.name().equals(level.toLowerCase())){
                    return item;
                }
            }
            return values()[0];}

        public static LogLevel[] byMinLevel(String level){
            return byMinLevel(fromString(level));
        }

        public static LogLevel[] byMinLevel(LogLevel level){
            // Returns the given level and every higher one in order. For warning (ordinal 3 of 6)
            // the array has 6 - 3 = 3 slots: warning, error, wtf.
            LogLevel[] val = new LogLevel[values().length - level.ordinal()];
            for(int i = 0, j = level.ordinal(); j < values().length; i++) {
                val[i] = values()[j++];
            }
            return val;
        }
    }
}
