/*
 * Supplies the app-specific hooks of the shared persistent-data base class. Local storage goes
 * through ApplicationConfig, and remote transfer goes through the ReadPersistentData and
 * SavePersistentData API classes, each given this handler. When
 * Constants.PERSISTENT_DATA_DISABLE_REMOTE_STORAGE is set, download does nothing and upload
 * reports completion with a null result.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.PersistentDataHandlerBase;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.api.ReadPersistentData;
import it.rentaria.mtalk.protocol.api.SavePersistentData;

import org.json.JSONObject;

public class PersistentDataHandler extends PersistentDataHandlerBase {

	public static PersistentDataHandler getInstance() {
		return PersistentDataHandler.SingletonHolder.INSTANCE;
	}

	@Override
	protected String getAppName() {
		return Application.getInstance().getString(R.string.app_name);
	}
	@Override
	protected String getPersistentData() {
		return ApplicationConfig.getInstance().getPersistentData();
	}
	@Override
	protected void setPersistentData(String persistentData) {
		ApplicationConfig.getInstance().setPersistentData(persistentData);
	}
	@Override
	protected void doDownloadPersistentData() {
		if (!Constants.PERSISTENT_DATA_DISABLE_REMOTE_STORAGE) {
			new ReadPersistentData(this);
		}
	}
	@Override
	protected void doUploadPersistentData(JSONObject data) {
		if (Constants.PERSISTENT_DATA_DISABLE_REMOTE_STORAGE) {
			//Simulate lack of api usage
			Application.getInstance().getMainThreadHandler().post(() -> {
				onSavePersistentDataComplete(null);
			});
		} else {
			new SavePersistentData(data, this);
		}
	}

	private static class SingletonHolder {
		public static final PersistentDataHandler INSTANCE = new PersistentDataHandler();
	}
}
