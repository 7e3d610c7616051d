// Stand-in for the Facebook SDK's LoggingBehavior: the values the app turns on.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    CACHE,
    APP_EVENTS,
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_WARNING,
    GRAPH_API_DEBUG_INFO
}
