package it.rentaria.mtalk.iptelephony;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ConnectivityHandler;

abstract class EngineCallParamsBase
{
    protected final String mSIPDomain;

    public EngineInitParams getEngineInitParams()
    {
        return mEngineInitParams;
    }

    /*
     * Private fields.
     */
    private final String mFromUri;
    private final int mProxyTransport;
    private final boolean mObfuscation;
    private final boolean mRFC2833;
    private final float mMicGain;
    private final float mSpeakerGain;
    private final EngineInitParams mEngineInitParams;

    EngineCallParamsBase( String fromUri, String sipDomain, int proxyTransport, boolean expirySet )
        throws Throwable
    {
        // The check runs before any config is read, so building any subclass off the main thread
        // throws IllegalAccessException.
        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException( String.format( "%s unable to invoke init out of main thread!",
                                                             getClass().getSimpleName() ) );
        ApplicationConfig config = ApplicationConfig.getInstance();
        mSpeakerGain = config.getSpeakerGain();
        mMicGain = config.getMicGain();
        // Decoding obfuscation policy
        switch (config.getObfuscationPolicy())
        {
        case 1 : {
            mObfuscation = true;
            break;
        }
        case 0 : {
            mObfuscation = ConnectivityHandler.getInstance().isCurrentNetworkMobile();
            break;
        }
        case 2 : {
            mObfuscation = false;
            break;
        }
        default : {
            mObfuscation = false;
        }
        }
        // Decoding RFC 2833 policy
        mRFC2833 = config.getUseRFC2833();
        /*
         * Filling class fields.
         */
        mFromUri = fromUri;
        mSIPDomain = sipDomain;
        mProxyTransport = proxyTransport;
        // expirySet is used only to build EngineInitParams; subclasses pass false or true to
        // choose it.
        mEngineInitParams = new EngineInitParams( expirySet );
    }
}
