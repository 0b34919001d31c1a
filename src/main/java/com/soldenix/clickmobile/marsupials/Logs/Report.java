/*
 * Holds one log entry as public fields that are set once by the constructor: user, level, time in
 * milliseconds, origin tag, device text, message, stack trace and throwable.
 */
package com.soldenix.clickmobile.marsupials.Logs;

public class Report {
    public String mUserName;
    public LogManager.LogLevel mLogLevel;
    public long    mCurrentDate;
    public String mDeviceInfo;
    public String mLogMessage;
    private final String TAG="Logging Reporter";
    public String mOrigin;
    public StackTraceElement[] stackTraceElement;
    public Throwable mException;

    public Report(String userName,
                  LogManager.LogLevel logLevel,
                  Long currentDate,
                  String Origin,
                  String DeviceInfo,
                  String Msg,
                  StackTraceElement[] stackTraceElement,
                  Throwable exp){
        mUserName = userName;
        mLogLevel = logLevel;
        // currentDate is a boxed Long that is unboxed into a primitive long, so passing null
        // throws NullPointerException.
        mCurrentDate = currentDate;
        mDeviceInfo = DeviceInfo;
        mLogMessage = Msg;
        this.stackTraceElement = stackTraceElement;
        mException = exp;
        mOrigin = Origin;
    }
}
