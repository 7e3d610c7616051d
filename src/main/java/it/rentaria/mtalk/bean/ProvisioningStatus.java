/*
 * Enumerates the provisioning steps. Each constant overrides three methods that tell whether the
 * step needs an MNET connection, whether it needs permissions, and which activity class shows it.
 * The enum's own versions of those methods throw AssertionError, so a new constant that skips an
 * override fails the first time that method is called. Only CREATE_LANDLINE and PROVISIONED need
 * MNET, and only PROVISIONED needs permissions. Each constant maps to its own activity class.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.ActivityWelcome;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningCreateLandline;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningCreateMnetUser;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningEntryPoint;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningInputPhone;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningInputSMSCode;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLogin;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningSignupAs;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningWaitingForSMSCode;

/**
 * Represents the activity status in the provisioning area
 * 
 *
 */
public enum ProvisioningStatus {
	
	/**
	 * First step. It needs neither MNET nor permissions and is shown by the welcome activity.
	 */
	WELCOME {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityWelcome.class;
		}
		
	},
	ENTRY_POINT {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningEntryPoint.class;
		}
		
	},
	/**
	 * Like every step before CREATE_LANDLINE, it needs neither MNET nor permissions.
	 */
	LOGIN {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningLogin.class;
		}
		
	},
	SIGNUP_AS {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningSignupAs.class;
		}
		
	},
	INPUT_PHONE {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningInputPhone.class;
		}
		
	},
	/**
	 * Shown while waiting for the SMS code to arrive. INPUT_SMS_CODE is the separate step for
	 * entering it.
	 */
	WAITING_FOR_SMS_CODE {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningWaitingForSMSCode.class;
		}
		
	},
	INPUT_SMS_CODE {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningInputSMSCode.class;
		}
		
	},
	/**
	 * Creating the MNET user does not itself need an MNET connection, unlike the landline step
	 * that follows.
	 */
	CREATE_MNET_USER {

		@Override
		public boolean needsMnet() {
			return false;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningCreateMnetUser.class;
		}
		
	},
	/**
	 * The first constant whose needsMnet returns true.
	 */
	CREATE_LANDLINE {

		@Override
		public boolean needsMnet() {
			return true;
		}

		@Override
		public boolean needsPermissions() {
			return false;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityProvisioningCreateLandline.class;
		}
		
	},
	/**
	 * Final state. It is the only constant that needs both MNET and permissions, and it maps to
	 * the dashboard rather than to a provisioning activity.
	 */
	PROVISIONED {

		@Override
		public boolean needsMnet() {
			return true;
		}

		@Override
		public boolean needsPermissions() {
			return true;
		}

		@Override
		public Class<?> getRelatedActivity() {
			return ActivityDashboard.class;
		}
		
	};
	
	/**
	 * TRUE if MNET connection is needed, false otherwise
	 * 
	 * @return
	 */
	public boolean needsMnet() {
		// Override
		throw new AssertionError();
	}
	
	/**
	 * TRUE if permissions are needed, false otherwise
	 * 
	 * @return
	 */
	public boolean needsPermissions() {
		// Override
		throw new AssertionError();
	}
	
	/**
	 * Return the equivalent activity (if any)
	 * 
	 * @return
	 */
	public Class<?> getRelatedActivity() {
		// Override
		throw new AssertionError();
	}
	
}
