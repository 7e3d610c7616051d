/*
 * Supplies the app-specific setup for the shared permissions base class. It defines which
 * dangerous permissions form each group, keyed by the ordinal of the ActivityRequestCode used to
 * request them, and which groups are mandatory. checkForNeedfulPermissionsAndAuthorizations()
 * combines the personal-data disclaimer flag with the base class's mandatory-permissions test. It
 * returns the provisioning screen the user still has to complete, or null when there is none.
 */
package it.rentaria.mtalk.protocol;

import android.Manifest;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.PermissionsManagerBase;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningMissingPermissions;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningPersonalDataDisclaimer;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PermissionsManager extends PermissionsManagerBase {

public static PermissionsManager getInstance() {
	return SingletonHolder.INSTANCE;
}

private PermissionsManager() {
	// The base class receives the developer-mode flag at construction.
	super(Application.getInstance().isDeveloperMode());
}

public boolean hasReadContactsPermissions() {
    return arePermissionsGranted(new String[] {
			Manifest.permission.READ_CONTACTS
    });
}
/**
 * True only when both read and write contacts are granted.
 */
public boolean hasReadWriteContactsPermissions() {
    return arePermissionsGranted(new String[] {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS
    });
}

@Override
protected Map<Integer, PermissionsGroupInfo> getDangerousPermissionsGroupsMap() {
	// Built fresh on each call. The ordinal keys must stay distinct, since two groups on the same
	// ordinal would overwrite each other in this map.
	Map<Integer, PermissionsGroupInfo> permissionsGroups = new HashMap<>();

	permissionsGroups.put(ActivityRequestCode.PermissionContacts.ordinal(),
		new PermissionsGroupInfo(R.string.permissions_group_contacts, new String[] {
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.GET_ACCOUNTS
		}));
	permissionsGroups.put(ActivityRequestCode.PermissionMicrophone.ordinal(),
		new PermissionsGroupInfo(R.string.permissions_group_microphone, new String[] {
				Manifest.permission.RECORD_AUDIO
		}));
	permissionsGroups.put(ActivityRequestCode.PermissionPhone.ordinal(),
		new PermissionsGroupInfo(R.string.permissions_group_phone, new String[] {
			Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE,
			PERMISSION_READ_PHONE_NUMBERS,
			PERMISSION_ANSWER_PHONE_CALLS
		}));
	permissionsGroups.put(ActivityRequestCode.PermissionsBluetooth.ordinal(),
		new PermissionsGroupInfo(R.string.permissions_group_bluetooth, new String[] {
				Manifest.permission.BLUETOOTH_CONNECT,
				// Used for SDK versions before BLUETOOTH_CONNECT
				Manifest.permission.BLUETOOTH_ADMIN
		}));
	permissionsGroups.put(ActivityRequestCode.PermissionsNotifications.ordinal(),
		new PermissionsGroupInfo(R.string.permissions_group_notifications, new String[] {
				Manifest.permission.POST_NOTIFICATIONS
		}));

	return permissionsGroups;
}

@Override
public Set<Integer> getNeedfulPermissionsGroupsKeys() {
	// Built once and cached in the base class field; the LinkedHashSet keeps the order phone,
	// microphone, bluetooth. Notifications are left out, like contacts.
	if (mNeedfulPermissionsGroupsKeys == null) {
		mNeedfulPermissionsGroupsKeys = new LinkedHashSet<>();
		mNeedfulPermissionsGroupsKeys.add(ActivityRequestCode.PermissionPhone.ordinal());
		mNeedfulPermissionsGroupsKeys.add(ActivityRequestCode.PermissionMicrophone.ordinal());
		mNeedfulPermissionsGroupsKeys.add(ActivityRequestCode.PermissionsBluetooth.ordinal());
		//Contacts don't belong to mandatory-permissions
	}
	return mNeedfulPermissionsGroupsKeys;
}

/**
 * The disclaimer is checked before permissions, so a user missing both is sent to the disclaimer
 * screen first; null means nothing is missing.
 */
public Class<? extends ActivityBase> checkForNeedfulPermissionsAndAuthorizations() {
	if (!ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted()) {
        return ActivityProvisioningPersonalDataDisclaimer.class;
	} else if (!hasAllNeedfulPermissions()) {
        return ActivityProvisioningMissingPermissions.class;
	}

	return null;
}

/**
 * Same disclaimer check as above, without the permissions test.
 */
public Class<? extends ActivityBase> checkForNeedfulAuthorizations() {
	if (!ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted()) {
		return ActivityProvisioningPersonalDataDisclaimer.class;
	}

	return null;
}

public boolean hasNeedfulPermissionsAndAuthorizations() {
	return checkForNeedfulPermissionsAndAuthorizations() == null;
}

private static class SingletonHolder {
	public static final PermissionsManager INSTANCE = new PermissionsManager();
}
}
