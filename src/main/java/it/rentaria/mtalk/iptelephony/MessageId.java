/*
 * Message identifiers. Service posts the ENGINE_ commands and notifications to the current engine
 * through postCommand, and UNDEFINED and ID_MAX sit at the two ends of the list.
 */
package it.rentaria.mtalk.iptelephony;

public enum MessageId
{
    UNDEFINED,
    ENGINE_COMMAND_HANGUP,
    ENGINE_COMMAND_ANSWER,
    ENGINE_COMMAND_UNREGISTER,
    ENGINE_COMMAND_FIRE_TIMER,
    ENGINE_COMMAND_SET_HOLD,
    ENGINE_COMMAND_ACK_INCOMING_CALL,
    ENGINE_NOTIFY_CALL_AUDIO_ROUTING_CHANGED,
    ENGINE_COMMAND_SET_IN_CALL_MODE_ON,
    ENGINE_COMMAND_SET_MUTE,
    ENGINE_COMMAND_SEND_DTMF,

    HANDLER_NOTIFY_CALL_QUALITY_UPDATE,
    HANDLER_GET_DEVICE_SAMPLE_RATE,
    HANDLER_GET_CALL_SAMPLE_RATE,
    HANDLER_GET_MIC_SOURCE,
    HANDLER_SCHEDULE_TIMER,
    HANDLER_CANCEL_TIMER,
    HANDLER_PLAY_TONE,
    HANDLER_STOP_TONES,
    HANDLER_NOTIFY_INCOMING_CALL,
    HANDLER_NOTIFY_REGISTERED,
    HANDLER_NOTIFY_CALL_STATUS,
    HANDLER_NOTIFY_CALL_AUDIO_ROUTING_CHANGED,
    HANDLER_SET_VIRTUAL_PROXIMITY_SENSOR,

    /**
     * Must stay last, so that its ordinal equals the number of entries declared before it.
     */
    ID_MAX;

    private MessageId()
    {
    }
}
