package it.rentaria.mtalk.iptelephony;

/**
 * Whether the caller line identity is sent to the destination party.
 */
public enum CLIPref {
    /*
     * Whether the CLI is sent is decided automatically.
     */
    CLI_AUTO,
    /*
     * The CLI will always be sent to the destination party.
     */
    CLI_FORCED_ON,
    /*
     * The CLI will always be hidden to the destination party.
     */
    CLI_FORCED_OFF,
};
