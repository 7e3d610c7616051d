package it.rentaria.mtalk.iptelephony;

/**
 * CallStatusClbkData turns integers into these values with values()[n], so each ordinal must stay
 * fixed. Inserting or reordering entries shifts every later reason, and the same integer would
 * then decode to a different reason.
 */
public enum CallEndReason {
    kSuccess,

    /*
     * The call has been declined.
    */
    kDeclined,

    /*
     * The user is busy.
     */
    kUserBusy,

    /*
     * The request was not authorized.
     */
    kUnauthorized,

    /*
     * The remote party was not found.
     */
    kNotFound,

    /*
     * The call is missed
     */
    kMissed,

    /*
     * The call is answered
    */
    kAnswered,

    /*
     * The call has been answered somewhere else
    */
    kAnsweredElsewhere,

    /*
    * Local user is unable to answer a call
    */
    kUnableToAnswer,

    /*
    * The call is temporarily unavailable
    */
    kTemporarilyUnavailable,

    /*
     * The call could not be dialled.
     */
    kUnableToDial,

    /*
     * Resource already in use
     */
    kInUse,

    /*
     * Illegal access
     */
    kIllegalAccess,

    /*
     * Unable to update the authentication token
     */
    kUnableToUpdateAuthToken,

    kBadParams,
    kUnableToRegister,

    kUnableToReceiveIncomingCall,

    /*
    * Unable to place the call on hold
    */
    kUnableToPlaceCallOnHold,

    /*
    * Unable to resume the call
    */
    kUnableToResumeCall,

    /*
    * Rejected
    */
    kRejected,

    /*
    * Invalid remote number
    */
    kInvalidRemoteNumber,

    /*
    * Unknown
    */
    kUnknownReason,

    /*
     * No Network connection
     */
    kNoNetwork,

    /*
     * Unsupported Network
     */
    kUnsupportedNetwork,

    kNotEnoughCredit,
    kEmergencyNumber,
    kFilteredByDND,
    kFilteredByBlacklist,
    kUnableToInitEngine,
    kFilteredByNetworkType,

    // NOTE: ALWAYS ADD NEW REASONS AT THE END OF THE LIST
}
