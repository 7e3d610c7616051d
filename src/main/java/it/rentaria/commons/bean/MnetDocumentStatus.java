/*
 * Derives a document status for an identity owner from its validated flag, the validation session
 * id and that session's status JSON. Checks run in order: a validated owner yields VALID, then the
 * session id is tested, then the status payload; anything that falls through is MISSING.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;

import org.json.JSONObject;

public enum MnetDocumentStatus {
    MISSING, VALIDATING, INVALID, VALID, PENDING;

    public static MnetDocumentStatus parse(IdentityOwner aOwner, String aDocValidationSession, JSONObject aDocValidationSessionStatus) {
        Logger.logd(null, "MnetDocumentStatus.parse():identityOwner(%s),docValidationSession(%s),docValidationSessionStatus(%s)",aOwner,aDocValidationSession,aDocValidationSessionStatus);
                /*
                {
                    "proxies":{
                        "documents":"SENT"
                       }
                    }
                 ====> VALIDATING
                {
                    "proxies":{
                        "documents":"KO"
                       }
                    }
                ====> INVALID
                any other value
                ====> MISSING
             */
        if (aOwner != null) {
            // Validation on the owner wins over any session state.
            if (aOwner.isValidated()) {
                return MnetDocumentStatus.VALID;
            } else {
                if (CommonUtils.isNotEmpty(aDocValidationSession)) {
                    if (aDocValidationSessionStatus != null) {
                        final String documentProxyStatus = CommonUtils.getJSONStringValue(CommonUtils.getJSONObjectValue(aDocValidationSessionStatus,"proxies"),"documents");
                        if (CommonUtils.equals(documentProxyStatus,"SENT")) {
                            return MnetDocumentStatus.VALIDATING;
                        } else if (CommonUtils.equals(documentProxyStatus,"KO")) {
                            return MnetDocumentStatus.INVALID;
                        } else {
                            return MnetDocumentStatus.MISSING;
                        }
                    } else {
                        // A session id with no status JSON yet gives PENDING, distinct from a
                        // status whose documents value is unrecognised, which gives MISSING.
                        return MnetDocumentStatus.PENDING;
                    }
                }
            }
        }
        // Reached for a null owner or an unvalidated owner with an empty session id.
        return MnetDocumentStatus.MISSING;
    }
}
