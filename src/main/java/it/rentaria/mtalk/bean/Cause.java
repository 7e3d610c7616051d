package it.rentaria.mtalk.bean;

/**
 * Outcome or stage of a call. CREATED and ENDED mark points in the call's life rather than how it
 * finished.
 */
public enum Cause {

    /**
     * the call has been answered
     */
    ANSWERED,

    /**
     * the call has been answered elsewhere
     */
    ANSWERED_ELSEWHERE,

    /**
     * the call has been cancelled
     */
    CANCELLED,

    /**
     * the call establish failed
     */
    FAILED,

    /**
     * the call have been rejected
     */
    REJECTED,

    /**
     * the call have been not answered
     */
    UNANSWERED,

    /**
     * the call has been completely ended
     */
    ENDED,

    /**
     * the call has been created
     */
    CREATED;

}
