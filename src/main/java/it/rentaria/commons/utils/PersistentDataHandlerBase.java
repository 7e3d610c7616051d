/*
 * Keeps a key-value store of ints and strings as one JSON snapshot held locally by the subclass,
 * and mirrors every change to a remote side through the subclass's download and upload hooks.
 * Reads and writes go through getPersistenDataObject, which parses the whole snapshot each time.
 * Writes save the updated snapshot locally first, then queue it for upload. Uploads run one at a
 * time: the next queued snapshot is sent only after onSavePersistentDataComplete reports the
 * previous one. A read completion merges the remote data under the local snapshot. All public
 * accessors must run on the main thread.
 */
package it.rentaria.commons.utils;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.ReadPersistentDataBase;
import it.rentaria.commons.api.SavePersistentDataBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class PersistentDataHandlerBase implements
                                                ReadPersistentDataBase.ReadPersistentDataListener,
                                                SavePersistentDataBase.SavePersistentDataListener {

  private static final String JSON_OBJECT_RESULT = "result";
  private static final String JSON_OBJECT_DATA = "data";
  private static final String JSON_VALUE_OK = "OK";

  /**
   * FIFO of snapshots awaiting upload; index 0 is the one in flight, so the list is non-empty
   * exactly while an upload is outstanding.
   */
  private final List<JSONObject> mPendingSaveTasks = new ArrayList<>();
  /**
   * Field initializers run before any subclass constructor body, so getAppName() must not depend
   * on subclass instance fields.
   */
  private final String mKeyPrefix = String.format("%s_ANDROID_", getAppName());

  protected PersistentDataHandlerBase() {
    // getPersistentData is also called here, before the subclass constructor has run. A download
    // is requested only when no local snapshot exists yet.
    if (CommonUtils.isEmpty(getPersistentData())) {
      Logger.logd(this, "init():downloading persistent data...");
      doDownloadPersistentData();
    }
  }

  protected abstract String getAppName();

  protected abstract String getPersistentData();

  protected abstract void setPersistentData(String persistentData);

  protected abstract void doDownloadPersistentData();

  protected abstract void doUploadPersistentData(final JSONObject jsonObject);

  private String getPersistentDataKey(final String key) {
    // The whole key is upper-cased with the root locale, so a key like "count" for app "rent"
    // becomes "RENT_ANDROID_COUNT". Lookups are therefore case-insensitive on the caller's key.
    return LocaleUtils.toUpperCaseUsingRootLocale(String.format("%s%s", mKeyPrefix, key));
  }

  /**
   * Only an "OK" result that carries a "data" object counts. When enforceUpdate is true, that
   * object replaces the local snapshot, keeping values already stored locally. Any error is logged
   * and swallowed.
   */
  private void onPersistentDataGot(final String action, final JSONObject jsonObject,
                                   final boolean enforceUpdate) {
    try {
      if (CommonUtils.equals(CommonUtils.getJSONStringValue(jsonObject, JSON_OBJECT_RESULT), JSON_VALUE_OK)) {
        final JSONObject jsonData = CommonUtils.getJSONObjectValue(jsonObject, JSON_OBJECT_DATA);
        if (jsonData == null) {
          Logger.logw(this, "onPersistentDataGot(%s):=>OK but empty data!", action);
        } else {
          if (Application.getInstance().isDeveloperMode()) {
            Logger.logd(this, "onPersistentDataGot(%s):=>OK(%s)", action, jsonData);
          }
          if (enforceUpdate) {
            final JSONObject localData = getPersistenDataObject();
            // Local values overwrite remote values for the same key, so local changes not yet
            // uploaded survive a download.
            for (final Iterator<String> keys = localData.keys(); keys.hasNext(); ) {
              final String localKey = keys.next();
              jsonData.put(localKey, localData.get(localKey));
            }
            updatePersistentData(jsonData);
          }
        }
      } else {
        Logger.loge(this, "onPersistentDataGot(%s):=>KO(%s)", action, jsonObject);
      }
    } catch (final Throwable throwable) {
      Logger.loge(this, "onPersistentDataGot(%s):%s", action, StackTraceUtil.printStackTrace(throwable));
    }
  }

  // -------------------------------------------------------------------------
  // ReadPersistentDataListener / SavePersistentDataListener
  // -------------------------------------------------------------------------

  @Override
  public void onReadPersistentDataComplete(final JSONObject jsonObject) {
    onPersistentDataGot("onReadPersistentDataComplete", jsonObject, true);
  }

  @Override
  public void onSavePersistentDataComplete(final JSONObject jsonObject) {
    // Save results never replace the local snapshot; they are only checked and logged.
    onPersistentDataGot("onSavePersistentDataComplete", jsonObject, false);

    // The finished upload is always the head of the queue, so it is dropped before the next
    // snapshot is started.
    mPendingSaveTasks.remove(0);
    if (mPendingSaveTasks.size() > 0) {
      doUploadPersistentData(mPendingSaveTasks.get(0));
    }
  }

  private JSONObject getPersistenDataObject() throws Throwable {
    final String data = getPersistentData();
    // An empty or missing snapshot reads as an empty object. Malformed text throws, which each
    // caller catches.
    return CommonUtils.isNotEmpty(data) ? new JSONObject(data) : new JSONObject();
  }

  private void updatePersistentData(final JSONObject update) {
    setPersistentData(update.toString());
  }

  private void uploadPersistentData(final JSONObject jsonObject) {
    mPendingSaveTasks.add(jsonObject);
    // A size of 1 means nothing was in flight, so this upload starts now. Otherwise it waits for
    // the completion callback to start it.
    if (mPendingSaveTasks.size() == 1) {
      doUploadPersistentData(jsonObject);
    }
  }

  public int getValue(final String key, final int defaultValue) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call getValue out of main thread");
    }

    // Any failure, such as bad JSON or a value that is not an int, falls back to defaultValue
    // rather than throwing. Only the thread check escapes.
    int value = defaultValue;
    try {
      final String persistentDataKey = getPersistentDataKey(key);
      final JSONObject jsonObject = getPersistenDataObject();

      if (jsonObject.has(persistentDataKey)) {
        value = jsonObject.getInt(persistentDataKey);
      }
    } catch (final Throwable ignored) {
    }

    return value;
  }

  public String getValue(final String key, final String defaultValue) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call getValue out of main thread");
    }

    String value = defaultValue;
    try {
      final String persistentDataKey = getPersistentDataKey(key);
      final JSONObject jsonObject = getPersistenDataObject();
      if (jsonObject.has(persistentDataKey)) {
        value = jsonObject.getString(persistentDataKey);
      }
    } catch (final Throwable ignored) {
    }

    return value;
  }

  public void setValue(final String key, final int value) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call setValue out of main thread");
    }

    try {
      final JSONObject jsonObject = getPersistenDataObject();
      jsonObject.put(getPersistentDataKey(key), value);
      updatePersistentData(jsonObject);
      // The full snapshot, not just the changed key, is queued, so each upload carries every
      // stored value.
      uploadPersistentData(jsonObject);
    } catch (final Throwable throwable) {
      Logger.loge(this, "setValue():%s", StackTraceUtil.printStackTrace(throwable));
    }
  }

  public void setValues(final Map<String, Integer> values) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call setValues out of main thread");
    }

    try {
      // An empty map changes nothing and queues no upload.
      if (values.isEmpty()) {
        return;
      }

      final JSONObject jsonObject = getPersistenDataObject();
      for (final String key : values.keySet()) {
        jsonObject.put(getPersistentDataKey(key), values.get(key));
      }

      updatePersistentData(jsonObject);
      uploadPersistentData(jsonObject);
    } catch (final Throwable throwable) {
      Logger.loge(this, "setValues():%s", StackTraceUtil.printStackTrace(throwable));
    }
  }

  public void setValue(final String key, final String value) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call setValue out of main thread");
    }

    try {
      final JSONObject jsonObject = getPersistenDataObject();
      jsonObject.put(getPersistentDataKey(key), value);
      updatePersistentData(jsonObject);
      uploadPersistentData(jsonObject);
    } catch (final Throwable throwable) {
      Logger.loge(this, "setValue():%s", StackTraceUtil.printStackTrace(throwable));
    }
  }

  public void clear(final String template) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call clear out of main thread");
    }

    try {
      // The local snapshot is dropped before the template is parsed. If the template is invalid,
      // local data is still gone but no upload is queued.
      setPersistentData(null);

      final JSONObject jsonObject = new JSONObject(template);
      for (final Iterator<String> data = jsonObject.keys(); data.hasNext(); ) {
        // Template keys are used exactly as given, without the app prefix. Every key in the
        // template is sent with a JSON null value.
        jsonObject.put(data.next(), JSONObject.NULL);
      }

      uploadPersistentData(jsonObject);
    } catch (final Throwable throwable) {
      Logger.loge(this, "clear():%s", StackTraceUtil.printStackTrace(throwable));
    }
  }
}
