/*
 * Tracks the device's current network as a snapshot of type, subtype and local IP address, and
 * reports the system DNS servers. One lazily created instance registers a connectivity broadcast
 * receiver and looks up the connectivity and Wi-Fi services when it is built.
 * processConnectivityEvent refreshes the snapshot from the active network. It replaces the
 * snapshot when the type or address changes, and clears it on disconnection, disabled background
 * data or any thrown error. The isCurrentNetwork and description getters only read that snapshot.
 * onShutdown drops the services and unregisters the receiver.
 */
package it.rentaria.mtalk.protocol;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.ConnectivityInfo;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.receiver.ConnectivityChangedReceiver;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ConnectivityHandler
{
    /**
     * Number of lookups of the connectivity service tried in the constructor loop; the wait only
     * happens between attempts, so three attempts sleep at most twice, 1000 ms in total.
     */
    private static final int GET_CONNECTIVITY_MANAGER_RETRYING_ATTEMPTS = 3;
    private static final int GET_CONNECTIVITY_MANAGER_RETRYING_DELAY_MS = 500;
    /**
     * Fallback pair returned by getSystemDNS when no usable system DNS server was collected.
     */
    private static final String COM_DNS_PRIMARY = "203.0.113.1";
    private static final String COM_DNS_SECONDARY = "203.0.113.2";

    //region instance
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    /**
     * Snapshot of the last network accepted by processConnectivityEvent; type -1, subtype 0 and a
     * null address together mean no network, as set by resetLastNetworkInfo.
     */
    private int mLastNetworkType = -1;
    private int mLastNetworkSubtype = 0;
    private String mLastNetworkAddress;
    /**
     * Kept so onShutdown can unregister exactly the receiver registered in the constructor.
     */
    private ConnectivityChangedReceiver mConnectivityChangedReceiver;
    //endregion

    //region SingletonHolder
    private static class SingletonHolder
    {
        /**
         * Created on first access of the holder class, so JVM class initialisation builds the
         * instance once even if several threads call getInstance.
         */
        public static final ConnectivityHandler INSTANCE = new ConnectivityHandler();
    }

    public static ConnectivityHandler getInstance()
    {
        return it.rentaria.mtalk.protocol.ConnectivityHandler.SingletonHolder.INSTANCE;
    }
    //endregion

    //region c'tor
    private ConnectivityHandler()
    {
        Context context = Application.getInstance().getApplicationContext();
        mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        // Listens for the platform connectivity change broadcast; it stays registered until
        // onShutdown.
        context.registerReceiver(mConnectivityChangedReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // retries getting the connectivity service a few times before the final lookup
        for(int i=0;i<GET_CONNECTIVITY_MANAGER_RETRYING_ATTEMPTS;i++)
        {
            try
            {
                mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            catch (Throwable ex)
            {
                Logger.loge(this,"ConnectivityHandler():attempt(%d):%s",i,ex.getMessage());
            }
            try
            {
                if(mConnectivityManager!=null)
                {
                    Logger.logd(this,"ConnectivityHandler():got at attempt(%d)",i);
                    break;
                }
                else
                {
                    Logger.loge(this,"ConnectivityHandler():unable to got at attempt(%d)",i);
                    // Sleeps only if another attempt follows, so the last failed attempt does not
                    // wait before the final lookup below.
                    if(i<(GET_CONNECTIVITY_MANAGER_RETRYING_ATTEMPTS-1))
                    {
                        Thread.sleep(GET_CONNECTIVITY_MANAGER_RETRYING_DELAY_MS);
                    }
                }
            }
            catch (Throwable ex)
            {
                // an interrupted wait is ignored
            }
        }
        // This lookup runs whatever the loop achieved, so the field ends up holding the result of
        // this call.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Starts from an empty snapshot, so the first connected event differs in type from -1 and
        // is always stored.
        resetLastNetworkInfo();
    }
    //endregion

    //region getters/setters
    private void resetLastNetworkInfo()
    {
        mLastNetworkType = -1;
        mLastNetworkSubtype = 0;
        mLastNetworkAddress = null;
    }
    //endregion

    //region Public API
    public void onShutdown()
    {
        // With the managers nulled, later processConnectivityEvent calls throw inside their try
        // block and reset the snapshot, and getSystemDNS on API 23 and above falls back to the
        // constant pair.
        mWifiManager = null;
        mConnectivityManager = null;
        resetLastNetworkInfo();
        // The null check plus the reset below make a second call skip unregistering, which would
        // otherwise throw for a receiver that is no longer registered.
        if(mConnectivityChangedReceiver!=null)
        {
            Application.getInstance().getApplicationContext().unregisterReceiver(mConnectivityChangedReceiver);
            mConnectivityChangedReceiver = null;
        }
    }

    /**
     * Reads the stored snapshot rather than querying the system, so the answer is only as fresh as
     * the last processConnectivityEvent call; with an empty snapshot the type passed is -1.
     */
    public boolean isCurrentNetworkMobile()
    {
        return ConnectivityInfo.isNetworkMobile(mLastNetworkType);
    }

    public boolean isCurrentNetworkFast()
    {
        return ConnectivityInfo.isNetworkFast(mLastNetworkType,mLastNetworkSubtype);
    }

    public String getCurrentNetworkDesc()
    {
        return ConnectivityInfo.getNetworkDesc(mLastNetworkType,mLastNetworkSubtype);
    }

    /**
     * Counts as connected only when background data is enabled and the active network is
     * connected; every other case, including an exception, clears the snapshot.
     */
    public void processConnectivityEvent()
    {
        try
        {
            boolean connected;
            if(mConnectivityManager.getBackgroundDataSetting())
            {
                NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
                if(activeNetwork == null)
                {
                    connected = false;
                }
                else
                {
                    connected = activeNetwork.isConnected();
                }

                if(connected)
                {
                    // activeNetwork is non-null here because connected can only be true when it
                    // was non-null.
                    int currentNetworkType = activeNetwork.getType();
                    int currentNetworkSubtype = activeNetwork.getSubtype();
                    boolean currentIsMobileNetwork = ConnectivityInfo.isNetworkMobile(currentNetworkType);
                    // A change of network type alone marks the network as new, for example moving
                    // from mobile to Wi-Fi.
                    boolean restart = (currentNetworkType != mLastNetworkType);
                    String currentNetworkAddress = getCurrentLocalIpAddress();
                    Logger.logd(this, "processConnectivityEvent():CONNECTED(%s),currentNetworkType(%s),currentIsMobileNetwork(%b),currentNetworkAddress(%s),mLastNetworkType(%s),mLastNetworkAddress(%s)",
                            activeNetwork,
                            ConnectivityInfo.getNetworkDesc(currentNetworkType,currentNetworkSubtype),
                            currentIsMobileNetwork,
                            currentNetworkAddress,
                            ConnectivityInfo.getNetworkDesc(mLastNetworkType,mLastNetworkSubtype),
                            mLastNetworkAddress
                    );

                    if(!restart)
                    {
                        if((currentNetworkAddress==null&&mLastNetworkAddress!=null)||(currentNetworkAddress!=null&&!currentNetworkAddress.equals(mLastNetworkAddress)))
                        {
                            restart = true;
                        }
                    }

                    // The snapshot, subtype included, is replaced only on a change, so a subtype
                    // change with the same type and address leaves the stored subtype as it was.
                    if(restart)
                    {
                        mLastNetworkType = currentNetworkType;
                        mLastNetworkSubtype = currentNetworkSubtype;
                        mLastNetworkAddress = currentNetworkAddress;
                    }
                }
                else
                {
                    Logger.logw(this,"processConnectivityEvent():DISCONNECTED");
                    resetLastNetworkInfo();
                }
            }
            else
            {
                Logger.loge(this,"processConnectivityEvent():DISCONNECTED:disabled background data");
                resetLastNetworkInfo();
            }
        }
        catch (Throwable ex)
        {
            Logger.loge(this,"processConnectivityEvent():%s", StackTraceUtil.printStackTrace(ex));
            resetLastNetworkInfo();
        }
    }

    //endregion

    //region Support methods
    private String getCurrentLocalIpAddress()
    {
        // Prefers the address the Wi-Fi manager reports when a Wi-Fi network is available and
        // connected; otherwise it takes the first usable address from the network interfaces. Any
        // exception is logged and yields null.
        InetAddress ret = null;
        try
        {
            NetworkInfo networkInfo;
            // From API 23 the first Wi-Fi entry among all networks is used; older levels ask for
            // the Wi-Fi network info by type directly.
            if(ApiLevel.supports(23))
            {
                NetworkInfo wifiNetworkInfo = null;
                Network[] networks = mConnectivityManager.getAllNetworks();
                if (networks != null)
                {
                    for (Network network : networks)
                    {
                        networkInfo = mConnectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        {
                            wifiNetworkInfo = networkInfo;
                            break;
                        }
                    }
                }
                networkInfo = wifiNetworkInfo;
            }
            else
            {
                networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            if(mWifiManager!=null&&networkInfo!=null&&networkInfo.isAvailable()&&networkInfo.isConnected())
            {
                // The Wi-Fi manager reports the address as an int, which intToInetAddress turns
                // into an address.
                ret = intToInetAddress(mWifiManager.getConnectionInfo().getIpAddress());
            }
            else
            {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                {
                    NetworkInterface networkInterface = en.nextElement();
                    // The loopback and up checks on NetworkInterface are only made from API level
                    // 9; below that every interface is examined.
                    if(ApiLevel.supports(9))
                    {
                        if(networkInterface.isLoopback())
                        {
                            continue;
                        }
                        if(!networkInterface.isUp())
                        {
                            continue;
                        }
                    }
                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // The first address that is not loopback, wildcard or link-local wins, and
                        // it may be IPv6 since the family is not checked; the outer loop stops
                        // once one is found.
                        if (inetAddress != null && !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() && !inetAddress.isLinkLocalAddress())
                        {
                            ret = inetAddress;
                            break;
                        }
                    }
                    if(ret != null)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.loge(this,"getCurrentLocalIpAddress():%s", StackTraceUtil.printStackTrace(e));
        }
        return ret!=null?ret.getHostAddress():null;
    }

    /**
     * Reverses the int's bytes into address order. For example 0x0500A8C0 gives the bytes 05 00 A8
     * C0, which reversed become C0 A8 00 05, that is 192.168.0.5.
     */
    private InetAddress intToInetAddress(int ip) throws Exception
    {
        byte[] bytes = BigInteger.valueOf( ip ).toByteArray();
        int length = bytes.length;
        // skips the sign byte added by BigInteger
        int init = bytes.length == 5 || bytes.length == 17 ? 1 : 0;
        byte[] inverted = new byte[length - init];
        for (int k=init; k < length; k++)
        {
            inverted[length - k - 1] = bytes[k];
        }
        // getByAddress accepts only 4- or 16-byte arrays and throws otherwise; the exception
        // reaches getCurrentLocalIpAddress, which logs it and returns null.
        return InetAddress.getByAddress(inverted);
    }

    /**
     * Collects at most two distinct IPv4 DNS servers and always returns a pair: both found servers
     * in order, a single found server repeated in both slots, or the fallback constants when none
     * was found.
     */
    public Pair<String,String> getSystemDNS()
    {
        List<String> dnsServers = new ArrayList<>(2);
        try
        {
            if(ApiLevel.supports(23))
            {
                // From API 23 the servers come from the link properties of the active network; an
                // exception here is caught below and keeps whatever was already collected.
                Network activeNetwork = mConnectivityManager.getActiveNetwork();
                LinkProperties linkProperties = mConnectivityManager.getLinkProperties(activeNetwork);
                List<InetAddress> dnsList = linkProperties.getDnsServers();
                for (InetAddress inetAddress : dnsList)
                {
                    // Only IPv4 servers are kept, duplicates are skipped and the loop stops at two
                    // entries.
                    if (inetAddress instanceof Inet4Address)
                    {
                        String dns = inetAddress.getHostAddress();
                        if(CommonUtils.isNotEmpty(dns))
                        {
                            if(!dnsServers.contains(dns))
                            {
                                dnsServers.add(dns);
                                if(dnsServers.size()==2)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Below API 23 the servers are read from system properties through reflection, in
                // order from net.dns1 to net.dns4.
                String[] propKeys = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                Method method = SystemProperties.getMethod("get", String.class);
                Object[] params = new Object[1];
                for (String propKey : propKeys)
                {
                    params[0] = propKey;
                    String dns = (String) method.invoke(null, params);
                    if (CommonUtils.isNotEmpty(dns))
                    {
                        // Keeps only values made of four dot-separated digit groups, so IPv6
                        // addresses are skipped; the range of each group is not checked.
                        if(dns.matches("^\\d+(\\.\\d+){3}$"))
                        {
                            if(!dnsServers.contains(dns))
                            {
                                dnsServers.add(dns);
                                if(dnsServers.size()==2)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Logger.loge(this,"getSystemDNS():%s",StackTraceUtil.printStackTrace(ex));
        }
        if(dnsServers.size()==2)
        {
            return new Pair<>(dnsServers.get(0),dnsServers.get(1));
        }
        else if(dnsServers.size()==1)
        {
            return new Pair<>(dnsServers.get(0),dnsServers.get(0));
        }
        else
        {
            return new Pair<>(COM_DNS_PRIMARY,COM_DNS_SECONDARY);
        }
    }
    //endregion
}
