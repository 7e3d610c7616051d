package it.rentaria.commons.api.oauth;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthorizationDataTest {
	@Test
	public void headerTakenBeforeARefreshCarriesTheNewToken() {
		AuthorizationData data = new AuthorizationData("old", "refresh", 1000L);
		List<Header> header = data.getAuthorizationHeader();

		data.update("new", "refresh2", 2000L);

		assertEquals(1, header.size());
		assertEquals("Authorization", header.get(0).getName());
		assertEquals("Bearer new", header.get(0).getValue());
	}
}
