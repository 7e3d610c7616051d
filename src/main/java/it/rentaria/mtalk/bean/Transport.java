package it.rentaria.mtalk.bean;

/**
 * Collect and define supported transports
 *
 */
public enum Transport {

    /**
     * Names must match the upper-cased proxy_transport value that PushEvent passes to valueOf.
     */
    UDP,
    TCP,
    TLS

}
