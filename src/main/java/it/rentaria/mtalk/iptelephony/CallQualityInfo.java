/*
 * Holds one snapshot of call quality figures as public int fields with no logic: connection
 * liveness and detection counts, quality level, packet totals, codec payload type, NetEq rates,
 * jitter buffer frame counts, and the average, minimum and maximum round-trip values.
 */
package it.rentaria.mtalk.iptelephony;

public class CallQualityInfo {
    //
    // Collected values
    //
    public int _connectionAlive;
    public int _numOfDeadDetections;
    public int _numOfAliveDetections;
    public int _qualityLevel;
    public int _sessionObfuscated;
    public int _sessionPacketsSent;
    public int _sessionPacketsReceived;
    public int _codecPayloadType;
    public int _netEqAccelerateRate;
    public int _netEqDiscardRate;
    public int _netEqExpandRate;
    public int _netEqPacketLossRate;
    public int _netEqPreemptiveRate;
    public int _jbNormalFrames;
    public int _jbPlcDeliveredFrames;
    public int _jbSilenceDeliveredFrames;
    public int _jbEmptyFrames;
    public int _jbPrefetchingFrames;
    public int _jbMissingFrames;
    public int _jbTotalDeliveredFrames;
    public int _rttAverage;
    public int _rttMin;
    public int _rttMax;
};
