/*
 * Checks that the API environment singleton answers with values from the shipped configuration for
 * whichever environment ApplicationConfig stores. It also checks that changing the stored
 * environment changes what the same instance returns. The stored environment lives in a shared
 * singleton, so the test's change must be undone afterwards.
 */
package it.rentaria.commons.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.APIEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIEnvironmentBaseTest {

    /**
     * Resets the stored environment to PROD after each test, so the TEST setting chosen below does
     * not reach later tests.
     */
    @After
    public void restoreProduction() {
        ApplicationConfig.getInstance().setAPIEnvironment(APIEnvironmentBase.Environment.PROD);
    }

    @Test
    public void valuesComeFromTheShippedFileForTheStoredEnvironment() throws Throwable {
        APIEnvironment environment = APIEnvironment.getInstance();
        assertEquals(APIEnvironmentBase.Environment.PROD, environment.getEnvironment());
        assertFalse(environment.isTest());
        assertFalse(environment.isDeveloperMode());
        assertEquals("http://127.0.0.1:18080/accounts", environment.getStringParam(APIEnvironmentBase.Key.BASE_URL_API_OAUTH));
        assertEquals(1, environment.getIntParam(APIEnvironmentBase.Key.API_VERSION_TALK));
        assertEquals("prod", environment.getStringParam(APIEnvironmentBase.Key.PUSH_TOKEN_ENV_MTALK));

        // The instance fetched at the start is queried again rather than fetched anew, so these
        // checks pass only if it reads the stored environment on each call.
        ApplicationConfig.getInstance().setAPIEnvironment(APIEnvironmentBase.Environment.TEST);
        assertTrue(environment.isTest());
        assertEquals("test", environment.getStringParam(APIEnvironmentBase.Key.PUSH_TOKEN_ENV_MTALK));
    }
}
