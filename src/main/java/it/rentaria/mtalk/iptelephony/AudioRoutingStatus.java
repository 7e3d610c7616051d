package it.rentaria.mtalk.iptelephony;

/**
 * Call audio route, including the intermediate steps a Bluetooth route passes through before it is
 * active.
 */
public enum AudioRoutingStatus {

    /*
     * The default situation.
     */
    DEFAULT,

    /*
     * Routing the call to the earpiece.
     */
    EARPIECE,

    /*
     * Routing the call to the loudspeaker.
     */
    LOUDSPEAKER,

    /*
     * Waiting for a sample rate switch before routing the call via Bluetooth.
     */
    BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH,

    /*
     * Waiting for the Bluetooth SCO connection to get open.
     */
    BLUETOOTH_WAITING_FOR_SCO_CONNECTION,

    /*
     * Routing the call via Bluetooth has been requested.
     */
    BLUETOOTH_REQUEST,

    /*
     * Routing the call via Bluetooth.
     */
    BLUETOOTH;

    /**
     * True for every Bluetooth state, whether still pending or fully routed.
     */
    public boolean isBluetoothRoutingStatus() {
        return this == BLUETOOTH ||
               this == BLUETOOTH_REQUEST ||
               this == BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH ||
               this == BLUETOOTH_WAITING_FOR_SCO_CONNECTION;
    }

    /**
     * Only the request and sample-rate stages count; waiting for the SCO connection does not.
     */
    public boolean isBluetoothRoutingSwitching() {
        return this == BLUETOOTH_REQUEST ||
               this == BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH;
    }

    /**
     * Any Bluetooth state that is still pending; the fully routed BLUETOOTH state is excluded.
     */
    public boolean isBluetoothRoutingActivating() {
        return isBluetoothRoutingSwitching() ||
               this == BLUETOOTH_WAITING_FOR_SCO_CONNECTION;
    }
}
