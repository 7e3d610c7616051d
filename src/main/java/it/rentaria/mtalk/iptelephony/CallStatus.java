package it.rentaria.mtalk.iptelephony;

/**
 * CallStatusClbkData decodes integers by ordinal, so the order of these values must not change.
 */
public enum CallStatus {
    /*
     * The call status is unknown.
     */
    kStatusUnknown,

    /*
     * The local user initiated a phone call from this device.
     */
    kStatusDialling,

    /*
     * The remote party has not yet answered.
     */
    kStatusCalling,

    /*
     * The remote party is being alerted about our call.
     */
    kStatusRinging,

    /*
     * Media is flowing between local and remote party.
     */
    kStatusConnected,

    /*
     * Media is not flowing between local and remote party.
     */
    kStatusDisconnected,

    /*
     * The retrieval of the call is in progress.
     */
    kStatusRetrieving,

    /*
     * We received a new call from a remote party.
     */
    kStatusLocalRinging,

    /*
     * We are answering to an incoming call.
     */
    kStatusAnswering,

    /*
     * The call has been held by the local user.
     */
    kStatusOnHold,

    /*
     * The remote party has put us on hold.
     */
    kStatusHeldByRemote,

    /*
     * The call is being held by the local user.
     */
    kStatusHolding,

    /*
     * The call is being resumed.
     */
    kStatusResuming,
}
