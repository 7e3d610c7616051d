// Stand-in for Google Analytics' (Play services) Logger interface, which the app implements.
package com.google.android.gms.analytics;

public interface Logger {
    void verbose(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Exception exception);

    void setLogLevel(int level);

    int getLogLevel();
}
