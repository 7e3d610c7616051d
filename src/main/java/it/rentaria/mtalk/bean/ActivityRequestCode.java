/*
 * Names the activity request kinds the app distinguishes: permission prompts, sign-in flows,
 * contact, favourites and blacklist editing, default-dialer requests and settings screens.
 */
package it.rentaria.mtalk.bean;

public enum ActivityRequestCode {
	PermissionIgnoreBatteryOptimizations,
	PermissionPhone,
	PermissionContacts,
	PermissionMicrophone,
	PermissionsBluetooth,
	PermissionsNotifications,
	PersonalDataDisclaimer,
	Permissions,
	Help,
	Divert,
	Customize,
	GoogleSignIn,
	FacebookSignIn,
	ContactDetails,
	EditFavourites,
	Config,
	SetDefaultDialerSync,
	SetDefaultDialerCopy,
	EditBlacklist,
	PermissionsPhonebookIntegration,
	PermissionsContactsUI,
	PermissionsBlockingCall,
	AddContact,
	NotificationsSettings
}
