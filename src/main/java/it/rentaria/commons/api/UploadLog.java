package it.rentaria.commons.api;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * This class performs the required operations to send and upload a log file to the server.
 * 
 * The result is returned via a UploadLogListener.
 * 
 */
public class UploadLog extends APIPostTransactionBase {
	
	/**
	 * The UploadLogListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface UploadLogListener {
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response
		 *            transaction response.
		 */
		public void onUploadLogComplete(JSONObject response);
	}
	
	/** The API Parameter Device Key. */
	private final static String API_PARAM_DEVICE_KEY = "device_key";
	
	/** The API Param Subject. */
	private final static String API_PARAM_SUBJECT = "subject";
	
	/** The API Param User Id. */
	private final static String API_PARAM_USERID = "userid";
	
	/** The API Param Email. */
	private final static String API_PARAM_EMAIL = "email";

	/** The API Param Datafile. */
	private final static String API_PARAM_DATAFILE = "datafile";
	
	/** The API Param User Comment. */
	private final static String API_PARAM_COMMENT = "user_comment";
	
	/** The API Param Language. */
	private final static String API_PARAM_LANG = "lang";
	
	/** The device id. */
	private String mDeviceId;
	
	/** The email subject. */
	private String mSubject;
	
	/** The user id. */
	private String mUserId;
	
	/** The email. */
	private String mEmail;
	
	/** The report file. */
	private File mReportFile;
	
	/** compressed Report file. */
	private File mCompressedReportFile;
	
	/** The path of the report file. */
	private String mFilePath;
	
	/** The report name. */
	private String mReportName;
	
	/** The Debug. */
	private final boolean mDebug;
	
	/** The m User comment. */
	private String mUserComment;
	
	/** The Base Url. */
	private final String mBaseUrl;
	
	/** The m Listener. */
	private UploadLogListener mListener;
	
	/**
	 * Instantiates a new Upload Log Object.
	 * 
	 * @param reportName			the Report name
	 * @param filePath				the path to file to send.
	 * @param userComment			the user comment, if any
	 * @param userId				the user id to send
	 * @param email					the email to send
	 * @param deviceId				the dveice id to send
	 * @param subject				the subject email to send
	 * @param baseUrl				the server URL
	 * @param debug					if true activate all log messages
	 * @param listener				the listener to send the response to
	 */
	public UploadLog(String reportName, String filePath, String userComment, String userId, String email, String deviceId, String subject, String baseUrl, boolean debug, UploadLogListener listener) {
    	// Starts automatically; the report is read and zipped later, in buildRequestParams on the
    	// background thread.
    	super(true, 0);
    	
		this.mReportName = reportName;
		this.mFilePath = filePath;
		this.mUserComment = userComment;
		this.mUserId = userId;
		this.mEmail = email;
		this.mDeviceId = deviceId;
		this.mSubject = subject;
		this.mBaseUrl = baseUrl;
		this.mDebug = debug;
		this.mListener = listener;
		
	}
	
	/* (non-Javadoc)
	 * @see it.rentaria.commons.api.APITransactionBase#cleanup()
	 */
	@Override
	protected void cleanup() {
		
		// mBaseUrl and mDebug are final and are kept.
		this.mReportName = null;
		this.mFilePath = null;
		this.mUserComment = null;
		this.mListener = null;
		this.mUserId = null;
		this.mEmail = null;
		this.mDeviceId = null;
		this.mSubject = null;
		
	    // The files are usually already gone after onDoInBackgroundCompleted, and the cleared
	    // references make this second call do nothing.
	    cleanUploadData();
	}
	
	/**
	 * The original report at filePath is deleted along with the zip, so a failed upload cannot be
	 * retried with the same file.
	 */
	@Override
	protected void onDoInBackgroundCompleted() {
		/*
		 * Upload data after sending are no longer necessary in any case (after success or any error)
		 */
		cleanUploadData();
	}
	
	@Override
	protected void onTransactionCompleted(Object response) throws Throwable {
		if (this.mListener != null) {
			this.mListener.onUploadLogComplete((JSONObject) response);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		
		// A file is attached only when both name and path are non-empty; otherwise only text
		// fields are sent.
		if (CommonUtils.isNotEmpty(mReportName) && CommonUtils.isNotEmpty(mFilePath)) {
			this.mReportFile = new File(this.mFilePath);
		}
		
		Logger.logd(this, "buildRequestParams():userId(%s),email(%s),mUserComment(%s)",this.mUserId,this.mEmail,this.mUserComment);
		
		// subject is always sent, even when empty.
		MultipartEntityBuilder request = CommonUtils.httpCreateMultipartEntityBuilder(UploadLog.API_PARAM_SUBJECT, this.mSubject);
		
		// Optional fields are left out when empty or equal to the text "null".
		if(this.isValidParam(this.mDeviceId)) {
			request.addTextBody(UploadLog.API_PARAM_DEVICE_KEY, this.mDeviceId);
			Logger.logd(this, "buildRequestParams():param device_key added");
		}
		
		if(this.isValidParam(this.mUserId)) {
			request.addTextBody(UploadLog.API_PARAM_USERID, this.mUserId);
			Logger.logd(this, "buildRequestParams():param userId added");
		}
		
		if(this.isValidParam(this.mEmail)) {
			request.addTextBody(UploadLog.API_PARAM_EMAIL,  this.mEmail);
			Logger.logd(this, "buildRequestParams():param email added");
		}
		
		if(this.isValidParam(this.mUserComment)) {
			request.addTextBody(UploadLog.API_PARAM_COMMENT,  this.mUserComment);
			Logger.logd(this, "buildRequestParams():param mUserComment  added");
		}
		
		// lang is always sent.
		request.addTextBody(UploadLog.API_PARAM_LANG,  CommonUtils.getCurrentLanguage());
				
		if(this.mReportFile != null) {
			// create a buffer for reading the file
			byte buf[] = new byte[4096];
			
			// The zip sits next to the report and is named reportName plus ".zip", so reportName
			// "app.txt" gives "app.txt.zip".
			String reportZipName = this.mReportFile.getParent() + File.separator + mReportName + ".zip";
			mCompressedReportFile = new File(reportZipName);

			Logger.logd(this, "buildRequestParams():compressedReportFile(%s)", reportZipName);
			
			// An exception while zipping reaches doInBackground, which returns null; the partial
			// zip is still deleted because mCompressedReportFile is already set.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mCompressedReportFile));
			BufferedInputStream in = null;
			try {
			in = new BufferedInputStream(new FileInputStream(this.mReportFile));
			
			ZipOutputStream zout = new ZipOutputStream(out);

			// include the file in the ZIP file
			zout.putNextEntry(new ZipEntry(mReportName));
			
			// transfer bytes from the file to the ZIP file
			int len;
			
			// Copies the report in 4096-byte chunks into the single entry, which keeps the
			// unzipped report name.
			while((len = in.read(buf)) != -1){
				zout.write(buf, 0, len);
			}
			
			// complete the entry
			zout.closeEntry();
			
			// complete the ZIP file
			zout.close();

			} finally {
				if (in != null) {
					in.close();
				}
				out.close();
			}

			// The upload name swaps ".txt" for ".zip", so "app.txt" is sent as "app.zip" while the
			// file on disk is "app.txt.zip". A name without ".txt" is sent unchanged.
			request.addPart(UploadLog.API_PARAM_DATAFILE, new FileBody(mCompressedReportFile, ContentType.APPLICATION_OCTET_STREAM, this.mReportName.replace(".txt",".zip")));
		}
		
		return request.build();
	}
	
	/**
	 * Gets the request url.
	 * 
	 * @return the Url to send the file to
	 * @see it.rentaria.commons.api.APITransactionBase#getRequestURL()
	 */
	@Override
	protected String getRequestURL() {
		return this.mBaseUrl;
	}
	
	
	/**
	 * Clean objects and files used to send the file to the server.
	 * 
	 */
	private void cleanUploadData() {
		/*
		 * remove the report file and its compressed copy because they are no longer necessary
		 */
		try {
			// The return value of delete() is not checked, and the references are cleared either
			// way so later calls do nothing.
			if (this.mReportFile != null){
				this.mReportFile.delete();
				this.mReportFile = null;
			}
			if (this.mCompressedReportFile != null) {
				this.mCompressedReportFile.delete();
				this.mCompressedReportFile = null;
			}
		}
		catch (Exception ex){
        	Logger.loge(this, "cleanUploadData():%s", StackTraceUtil
        			.printStackTrace(ex));        	
        }
	}
	
	private boolean isValidParam(final String param) {
		// Rejects null, empty and the literal text "null".
		return (CommonUtils.isNotEmpty(param) && !param.equals("null"));
	}
	
	/* (non-Javadoc)
	 * @see it.rentaria.commons.api.APITransactionBase#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		// Fixed at construction. It is passed to the HTTP call and makes doInBackground log the
		// full response body.
		return this.mDebug;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#apiOutputToExpectedObject(java.lang.String)
	 */
	@Override
	protected Object apiOutputToExpectedObject(String outputString) {
		return APITransactionBase.outputToJSONObject(outputString);
	}

}
