/*
 * Supplies the app-specific data for error reports built by ErrorReportSenderBase: user and device
 * identifiers, the upload URL, the subject, a filename prefix and one text block of diagnostics.
 * getErrorBuilderParams assembles that block from support, config, user and device/app sections,
 * and the inherited mPersonalDataAllowed field decides whether personal data is included.
 * getCustomData reads the block back as element 0 of the same list. Subclasses provide only
 * getTopic, which fills the subject format.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.ErrorReportSenderBase;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.iptelephony.TelephonyHandler;
import it.rentaria.mtalk.protocol.ConnectivityHandler;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.UserConfigHandler;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.mtalk.utils.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ErrorReportSender extends ErrorReportSenderBase{
	
	/**
	 * Builds CRLF-terminated lines describing the environment, versions, platform, permissions,
	 * consents and runtime state. Mobile number and email appear only when personalDataAllowed is
	 * true. The package version, operator and connectivity lookups each sit in their own try
	 * block, so a failure there only omits those lines; failures elsewhere propagate to the
	 * caller.
	 */
	public static String getDeviceAppInfo(boolean personalDataAllowed)throws Throwable{
		StringBuilder result = new StringBuilder();
		ApplicationConfig config = ApplicationConfig.getInstance();
		ProfileHandler profileHandler = ProfileHandler.getInstance();
		result.append(String.format("Environment(%s)\r\n", APIEnvironment.getInstance().getEnvironment()));
		try{
			CommonUtils.PackageInformation pi = CommonUtils.getCurrentPackageVersionNameAndCode();
			result.append(String.format("App version(%s.%d)\r\n", pi.getVersionName(), pi.getVersionCode()));
		}catch(Throwable t){
		}
		result.append(String.format("Build number(%s)\r\n", "372"));
		result.append(String.format("OS version(%s)\r\n", System.getProperty("os.version")));
		result.append(String.format("%s\r\n", PlatformUtils.dump()));
		result.append(String.format("permissions:%s", PermissionsManager.getInstance().dump()));
		result.append(String.format("consents:%s\r\n", UserConsentsHandler.getInstance().dump()));
		result.append("current:\r\n");
		result.append(String.format("\tprovisioningStatus(%s)\r\n", config.getProvisioningStatus()));
		if(personalDataAllowed){
			result.append(String.format("\tprovisioningMobile(%s)\r\n", config.getProvisioningMobile()));
			result.append(String.format("\tprovisioningEmail(%s,%s)\r\n", config.getProvisioningEmail(), config.getProvisioningEmailSource()));
		}
		result.append(String.format("\tpersonalDataDisclaimerAccepted(%s)\r\n", config.getPersonalDataDisclaimerAccepted()));
		result.append(String.format("\thasUriCustomizations(%b)\r\n", UserConfigHandler.getInstance().hasUriCustomizations()));
		result.append(String.format("\tisIgnoringBatteryOptimizations(%s)\r\n", PowerHandler.getInstance().isIgnoringBatteryOptimizations()));
		result.append(String.format("\tareNotificationsEnabled(%s)\r\n", CommonUtils.areNotificationsEnabled()));
		result.append(String.format("\tdevicePushToken(%s)\r\n", PushToken.dumpToken(PushHandler.getInstance().getToken())));
		// Push reachability is read from getUser(), so it is added only for a provisioned profile.
		if(profileHandler.isProvisioned()){
			result.append(String.format("\tpushReachability(%s)\r\n", profileHandler.getUser().dumpPushReachability()));
		}
		try{
			String mccmnc = TelephonyHandler.getInstance().getCurrentOperator();
			// If getCurrentOperator throws, both operator lines are skipped; if only the name
			// lookup throws, the MCC+MNC line is kept.
			result.append(String.format("\tmobile operator MCC+MNC(%s),NAME(%s)\r\n", mccmnc, CommonUtils.getItalianMobileOperatorByMccMnc(mccmnc)));
			result.append(String.format("\tmobile operator name(%s)\r\n", TelephonyHandler.getInstance().getCurrentOperatorName()));
		}catch(Throwable t){}
		try{
			result.append(String.format("\tconnectivity(%s)\r\n", ConnectivityHandler.getInstance().getCurrentNetworkDesc()));
		}catch(Throwable t){}
		result.append(String.format("\ttimestamp(%s)\r\n", CommonUtils.getLocalizedFormattedTime(System.currentTimeMillis(),false)));
		result.append(String.format("\tdisplayLanguage(%s)\r\n", Locale.getDefault().getDisplayLanguage()));
		return result.toString();
	}
	
	@Override
	protected boolean personalDataAllowed(){
		ApplicationConfig config = ApplicationConfig.getInstance();
		return (config.getUseDetailedLog());
	}
	
	@Override
	protected boolean uploadLogFile(){
		return true;
	}
	
	@Override
	protected String getUserId(){
		String result = null;
		try{
			result = ProfileHandler.getInstance().getUser().getId();
		}catch(Throwable t){}
		return result;
	}

	@Override
	protected String getDeviceId(){
		return DeviceId.getInstance().get();
	}

	@Override
	protected boolean isDebugEnabled(){
		return Application.getInstance().isDeveloperMode();
	}
	
	@Override
	protected String getBaseUrl()throws Throwable{
		return API.UPLOAD_LOG.getBaseURL();
	}
	
	@Override
	protected String getErrorBuilderFilenamePrefix(List<Object> erbParams)throws Throwable{
		Application app = Application.getInstance();
		final String result = String.format("%s_b%s", app.getString(R.string.help_report_filename_prefix), "372");
		return result;
	}
	
	@Override
	protected List<Object> getErrorBuilderParams()throws Throwable{
		ProfileHandler profileHandler = ProfileHandler.getInstance();
		UserInfo userInfo = profileHandler.getUser();
		StringBuilder logData = new StringBuilder();
		if(mPersonalDataAllowed){
			String supportInfo = getSupportInfo();
			if(CommonUtils.isNotEmpty(supportInfo)){
				logData.append(String.format("******** SUPPORT INFO *********************************************************************************************************\r\n%s\r\n*******************************************************************************************************************************\r\n\r\n", supportInfo));			
			}
		}
		logData.append(String.format("******* CONFIG INFO *******************************************************************************************************\r\n%s***********************************************************************************************************************************\r\n\r\n", ApplicationConfig.getInstance().dumpAdvancedConfig()));
		if(mPersonalDataAllowed && userInfo != null){
			logData.append(String.format("******** USER INFO ************************************************************************************************************%s\r\n*******************************************************************************************************************************\r\n\r\n", userInfo));			
		}
		logData.append(String.format("******* DEVICE/APP INFO *******************************************************************************************************\r\n%s*******************************************************************************************************************************\r\n\r\n", getDeviceAppInfo(mPersonalDataAllowed)));
		List<Object> result = new ArrayList<Object>();
		result.add(logData.toString());
		return result;
	}

	@Override
	protected String getCustomData(List<Object> erbParams){
		// Assumes erbParams came from getErrorBuilderParams; any other first element makes the
		// cast throw ClassCastException.
		String result = (String)erbParams.get(0);
		return result;
	}

	@Override
	protected String getSubject(){
		return String.format(Application.getInstance().getString(R.string.help_report_subject_format), getTopic());
	}
	
	private String getSupportInfo()throws Throwable{
		String result = null;
		return result;
	}
	
	protected abstract String getTopic();

}
