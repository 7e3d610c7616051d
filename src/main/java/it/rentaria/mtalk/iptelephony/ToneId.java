/*
 * Tone identifiers: call-progress and alert tones, then the sixteen DTMF keys 0–9, A–D, star and
 * hash, with EMaxTone last.
 */
package it.rentaria.mtalk.iptelephony;

public enum ToneId
{
   ERingbackTone,
   EBusyTone,
   EErrorTone,
   EDisconnectedTone,
   ELocalRingingTone,
   EDiallingTone,
   EDiallingProgressTone,
   EInCallIncomingSMSTone,
   EDTMFTone0,
   EDTMFTone1,
   EDTMFTone2,
   EDTMFTone3,
   EDTMFTone4,
   EDTMFTone5,
   EDTMFTone6,
   EDTMFTone7,
   EDTMFTone8,
   EDTMFTone9,
   EDTMFToneA,
   EDTMFToneB,
   EDTMFToneC,
   EDTMFToneD,
   EDTMFToneStar,
   EDTMFToneHash,
   EMaxTone
}
