/*
 * Base for an app's runtime-permission handling. A subclass supplies the dangerous permission
 * groups and the keys of the groups it needs; the constructor flattens them into arrays of all
 * dangerous and all needed permissions and checks each one once. isPermissionGranted answers
 * through a process-wide cache of permissions already seen as granted. Apart from
 * POST_NOTIFICATIONS below Android 13, a cached permission keeps being reported as granted. The
 * group map and arrays are static and set by the constructor, so static queries depending on them
 * need an instance built first, and a second instance replaces them.
 */
package it.rentaria.commons.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import it.rentaria.commons.Application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PermissionsManagerBase
{
    /**
     * Android 8.0 (API level 26)
     * Allows your app to read the phone numbers of the device. This access includes the device's own phone number, as well as the phone
     * number associated with each SIM card on a multiple-SIM device.
     */
    public static final String PERMISSION_READ_PHONE_NUMBERS = (ApiLevel.supports(Build.VERSION_CODES.O)) ?
        android.Manifest.permission.READ_PHONE_NUMBERS : "android.permission.READ_PHONE_NUMBERS";

    /**
     * Android 8.0 (API level 26)
     * Allows your app to answer an incoming phone call programmatically.
     */
    public static final String PERMISSION_ANSWER_PHONE_CALLS = (ApiLevel.supports(Build.VERSION_CODES.O)) ?
        android.Manifest.permission.ANSWER_PHONE_CALLS : "android.permission.ANSWER_PHONE_CALLS";

    /**
     * Non-static inner class, so an instance needs an enclosing PermissionsManagerBase, for
     * example created inside a subclass's getDangerousPermissionsGroupsMap. It holds a label
     * string resource id and the group's permissions.
     */
    public class PermissionsGroupInfo
    {
        private int mTextResIdLabel;
        private String[] mPermissions;

        public PermissionsGroupInfo(int textResIdLabel, String[] permissions)
        {
            mTextResIdLabel = textResIdLabel;
            mPermissions = permissions;
        }

        public int getTextResIdLabel()
        {
            return mTextResIdLabel;
        }

        public String[] getPermissions()
        {
            return mPermissions;
        }
    }

    private static Map<Integer, PermissionsGroupInfo> mDangerousPermissionsGroupsMap;
    /**
     * Keys of the groups the app needs; any key that is not also in the dangerous groups map
     * contributes no permissions.
     */
    protected static Set<Integer> mNeedfulPermissionsGroupsKeys;
    private static String[] mDangerousPermissions;
    private static String[] mNeedfulPermissions;
    /**
     * Also the lock for isPermissionGranted, so cache checks and updates happen one at a time.
     */
    private static final Set<String> mGrantedPermissions = new HashSet<String>();

    //======================================================================================================================================
    //Protected Methods
    //======================================================================================================================================

    protected PermissionsManagerBase(boolean dumpMetaData)
    {
        // The manifest dump runs before the subclass maps are read, so it is logged even if
        // building them fails.
        if (dumpMetaData)
        {
            dumpManifestPermissions();
        }

        // Abstract methods are called from the base constructor, before subclass field
        // initialisers have run, so implementations must not rely on subclass instance fields.
        mDangerousPermissionsGroupsMap = getDangerousPermissionsGroupsMap();
        mNeedfulPermissionsGroupsKeys = getNeedfulPermissionsGroupsKeys();

        List<String> dangerousPermissions = new ArrayList<String>();
        List<String> needfulPermissions = new ArrayList<String>();
        boolean isNeedful;

        for (Integer groupId : mDangerousPermissionsGroupsMap.keySet())
        {
            //Check if need this group!
            isNeedful = mNeedfulPermissionsGroupsKeys.contains(groupId);

            String[] groupPermissions = mDangerousPermissionsGroupsMap.get(groupId).getPermissions();

            for (String permission : groupPermissions)
            {
                // A permission listed in two groups appears twice in the resulting arrays.
                dangerousPermissions.add(permission);

                //Always check the permissions, so the granted ones get cached
                isPermissionGranted(permission);

                //Check if need it!
                if (isNeedful)
                {
                    needfulPermissions.add(permission);
                }
            }
        }

        mDangerousPermissions = new String[dangerousPermissions.size()];
        dangerousPermissions.toArray(mDangerousPermissions);

        mNeedfulPermissions = new String[needfulPermissions.size()];
        needfulPermissions.toArray(mNeedfulPermissions);

        if (dumpMetaData)
        {
            Logger.logd(this, "init():%s", dump());
        }
    }

    protected abstract Map<Integer, PermissionsGroupInfo> getDangerousPermissionsGroupsMap();

    //======================================================================================================================================
    //Public Methods
    //======================================================================================================================================

    public static boolean hasPermissionsGroupCallLog()
    {
        // True from API 28 (P).
        return ApiLevel.supports(Build.VERSION_CODES.P);
    }

    public static boolean isPermissionGranted(String permission)
    {
        synchronized (mGrantedPermissions)
        {
            // Cache hit: no version or system check is made.
            if (mGrantedPermissions.contains(permission))
            {
                return true;
            }

            //Permissions that don't exist on the running Android version are considered granted.
            if (ApiLevel.doesNotSupport(Build.VERSION_CODES.M) ||
                (ApiLevel.doesNotSupport(Build.VERSION_CODES.O) && (CommonUtils.equals(permission, PermissionsManagerBase.PERMISSION_READ_PHONE_NUMBERS) || CommonUtils.equals(permission, PermissionsManagerBase.PERMISSION_ANSWER_PHONE_CALLS))) ||
                (ApiLevel.doesNotSupport(Build.VERSION_CODES.S) && (CommonUtils.equals(permission, Manifest.permission.BLUETOOTH_CONNECT) || CommonUtils.equals(permission, Manifest.permission.BLUETOOTH_ADMIN))) ||
                (CommonUtils.equals(permission, Manifest.permission.POST_NOTIFICATIONS) && (ApiLevel.doesNotSupport(Build.VERSION_CODES.N) || (ApiLevel.doesNotSupport(Build.VERSION_CODES.TIRAMISU) && CommonUtils.areNotificationsEnabled()))) ||
                (ApiLevel.supports(Build.VERSION_CODES.TIRAMISU) && (CommonUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE) || CommonUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE))) ||
                ContextCompat.checkSelfPermission(Application.getInstance(), permission) == PackageManager.PERMISSION_GRANTED)
            {
                //Before Android 13 the notifications state can change, so it isn't cached
                if (CommonUtils.equals(permission, Manifest.permission.POST_NOTIFICATIONS) && ApiLevel.doesNotSupport(Build.VERSION_CODES.TIRAMISU))
                {
                    return true;
                }

                mGrantedPermissions.add(permission);
                return true;
            }

            return false;
        }
    }

    /**
     * An empty array gives true; the loop stops at the first permission not granted.
     */
    public static boolean arePermissionsGranted(String[] permissions)
    {
        for (String permission : permissions)
        {
            if (!isPermissionGranted(permission))
            {
                return false;
            }
        }

        return true;
    }

    //Verify whether a permissions group its everything granted.
    public static boolean isPermissionsGroupGranted(Integer permissionsGroupKey)
    {
        // The key must be in the dangerous groups map; an unknown key gives a null pgi and a
        // NullPointerException.
        PermissionsGroupInfo pgi = mDangerousPermissionsGroupsMap.get(permissionsGroupKey);
        return arePermissionsGranted(pgi.getPermissions());
    }

    //Verify whether the application has all permissions for its needfuls!
    public boolean hasAllNeedfulPermissions()
    {
        // Uses the array built by the constructor, so it reflects the needed groups known at
        // construction.
        for (String permission : mNeedfulPermissions)
        {
            if (!isPermissionGranted(permission))
            {
                return false;
            }
        }

        return true;
    }

    public PermissionsGroupInfo getPermissionsGroupInfo(Integer permissionsGroupKey)
    {
        return mDangerousPermissionsGroupsMap.get(permissionsGroupKey);
    }

    public String dump()
    {
        // Produces a tab-indented, CRLF-separated report: the overall needed flag, then one
        // "permission(granted)" line per dangerous permission. Each check can add to the granted
        // cache.
        StringBuilder builder = new StringBuilder();

        builder.append(String.format( "\r\n\thasAllNeedfulPermissions(%b)\r\n", hasAllNeedfulPermissions()));

        for (String permission : mDangerousPermissions)
        {
            builder.append(String.format( "\t%s(%b)\r\n", permission, isPermissionGranted(permission)));
        }

        return builder.toString();
    }

    //======================================================================================================================================
    //Private Methods
    //======================================================================================================================================

    public abstract Set<Integer> getNeedfulPermissionsGroupsKeys();

    /**
     * Logs every permission requested in the manifest with its protection type and group. A lookup
     * failure for one permission leaves "error getting meta data" on its line and the loop goes
     * on. requestedPermissions is null when the manifest requests none, and the outer catch then
     * logs the error.
     */
    private void dumpManifestPermissions()
    {
        try
        {
            PackageInfo packageInfo;

            Context context = Application.getInstance();
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            PermissionInfo permissionInfo;
            StringBuilder stringBuilder = new StringBuilder();

            for (String permission : packageInfo.requestedPermissions)
            {
                String dangerousString = "error getting meta data";

                try
                {
                    permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    if (permissionInfo == null)
                    {
                        dangerousString = "unknown";
                    }
                    else
                    {
                        dangerousString = String.format("isDangerous(%b),isNormal(%b),group(%s)",
                            isDangerousPermission(permissionInfo),
                            isNormalPermission(permissionInfo),
                            permissionInfo.group);
                    }
                }
                catch (Throwable throwable)
                {
                }

                stringBuilder.append(String.format( "\t%s:%s\r\n", permission, dangerousString));
            }

            Logger.logd(this, "dumpManifestPermissions():\r\n%s", stringBuilder.toString());
        }
        catch (Throwable throwable)
        {
            Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    private boolean isDangerousPermission(PermissionInfo permissionInfo)
    {
        return (getBasePermissionType(permissionInfo) == PermissionInfo.PROTECTION_DANGEROUS);
    }

    private boolean isNormalPermission(PermissionInfo permissionInfo)
    {
        return (getBasePermissionType(permissionInfo) == PermissionInfo.PROTECTION_NORMAL);
    }

    private int getBasePermissionType(PermissionInfo permissionInfo)
    {
        // From API 28 getProtection gives the base type directly. Earlier versions mask
        // protectionLevel with PROTECTION_MASK_BASE, which removes the extra flag bits so the
        // result can be compared with PROTECTION_DANGEROUS or PROTECTION_NORMAL.
        return ApiLevel.supports(Build.VERSION_CODES.P) ? permissionInfo.getProtection() : permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
    }

    //======================================================================================================================================
}
