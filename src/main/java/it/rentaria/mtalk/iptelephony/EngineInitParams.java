/*
 * Gathers, on the main thread, the settings a telephony engine needs at start-up. These are a user
 * agent built from the package version, a log level and SIP tracing chosen from the detailed-log
 * or developer-mode flags, and name servers for outgoing calls. It also copies the audio
 * processing options from ApplicationConfig. Every field is final and set once in the constructor.
 */
package it.rentaria.mtalk.iptelephony;

import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ConnectivityHandler;

import java.util.Locale;

class EngineInitParams {

    private final boolean mIsOutgoingCall;
    private final String mNameServer1_IPv4;
    private final String mNameServer2_IPv4;
    private final String mUserAgent;

    private final int mLogLevel;
    private final boolean mSipTrace;
    private final boolean mPlayoutBuffer;
    private final boolean mSamplerApHp;
    private final int mSamplerApAgc;
    private final int mSamplerApNs;
    private final int mSamplerApAec;
    private final boolean mPlayerApHp;
    private final int mPlayerApAgc;
    private final int mPlayerApNs;
    private final int mPlayerStreamType;
    private final boolean mSamplerClock;

    /**
     * Formats versionName.versionCode(suffix) with the default locale. Any failure while reading
     * the package info is swallowed and leaves an empty string, so the user agent then ends in a
     * bare underscore, as in "mTalk_Android_".
     */
    private static String generateStringVersion() {
        String versionString = "";

        try {
            final CommonUtils.PackageInformation pkgInfo = CommonUtils.getCurrentPackageVersionNameAndCode();
            versionString = String.format(Locale.getDefault(), "%s.%d(%s)", pkgInfo.getVersionName(), pkgInfo.getVersionCode(), "372");
        } catch (Throwable ignored) {
        }

        return versionString;
    }

    EngineInitParams(boolean pIsOutgoingCall) throws Throwable {
        // Building this off the main thread throws IllegalAccessException before any field is set,
        // so callers must construct it on the main thread.
        if (!CommonUtils.isCurrentThreadMain()) {
            throw new IllegalAccessException(String.format("%s unable to invoke init out of main thread!", this.getClass().getSimpleName()));
        }
        mIsOutgoingCall = pIsOutgoingCall;

        final ApplicationConfig appCfg = ApplicationConfig.getInstance();

        final String vers = generateStringVersion();
        mUserAgent = String.format(Locale.getDefault(), "mTalk_Android_%s", vers);

        boolean detailedLog = appCfg.getUseDetailedLog() || Application.getInstance().isDeveloperMode();
        // Detailed logging gives level 5 with SIP tracing on; otherwise the level is 3 and tracing
        // is off.
        mLogLevel = detailedLog ? 5 : 3;
        mSipTrace = detailedLog;

        // Name servers are only needed when placing a call
        if (pIsOutgoingCall) {
            // For outgoing calls the pair comes from ConnectivityHandler's system DNS, or else two
            // fixed addresses are used; incoming calls leave both fields null.
            if (appCfg.getUseSystemNameServers()) {
                final Pair<String, String> systemDNS = ConnectivityHandler.getInstance().getSystemDNS();
                mNameServer1_IPv4 = systemDNS.first;
                mNameServer2_IPv4 = systemDNS.second;
            } else {
                mNameServer1_IPv4 = "203.0.113.1";
                mNameServer2_IPv4 = "203.0.113.2";
            }
        } else {
            mNameServer1_IPv4 = null;
            mNameServer2_IPv4 = null;
        }

        mPlayoutBuffer = appCfg.getUsePlayoutBuffer();
        mSamplerApHp = appCfg.getSamplerApHp();
        mSamplerApAgc = appCfg.getSamplerApAgc();
        mSamplerApNs = appCfg.getSamplerApNs();
        mSamplerApAec = appCfg.getSamplerApAec();
        mPlayerApHp = appCfg.getPlayerApHp();
        mPlayerApAgc = appCfg.getPlayerApAgc();
        mPlayerApNs = appCfg.getPlayerApNs();
        mPlayerStreamType = appCfg.getPlayerStreamType();
        mSamplerClock = appCfg.getSamplerClock();
    }
}
