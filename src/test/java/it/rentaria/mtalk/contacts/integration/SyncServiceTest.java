/*
 * Checks the manifest wiring Android uses to find the app's contacts sync adapter. First, the
 * service answering the SyncAdapter action in this package is found. Its sync-adapter metadata
 * must name the contacts authority and the app's account type, and its contacts-structure metadata
 * must declare the app's MIME type. The service class named in the manifest is then built and
 * created through Robolectric to show that onBind returns a binder. firstTag walks each metadata
 * XML to the element being checked.
 */
package it.rentaria.mtalk.contacts.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rentaria.mtalk.R;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	/**
	 * The android namespace, needed to read android: attributes from the parsed XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Test
	public void systemFindsTheContactsSyncAdapterAndTheKindOfItsCallRows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// The package restriction keeps other apps' adapters out, and GET_META_DATA loads the
		// metadata the next reads rely on.
		ResolveInfo sync = pm.resolveService(new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);

		XmlResourceParser adapter = firstTag(sync.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter"), "sync-adapter");
		assertEquals(ContactsContract.AUTHORITY, adapter.getAttributeValue(ANDROID, "contentAuthority"));
		// accountType is a resource reference, so its id is turned into a string before comparing
		// it with the app's value.
		assertEquals(app.getString(R.string.syncAccountType), app.getString(adapter.getAttributeResourceValue(ANDROID, "accountType", 0)));
		XmlResourceParser kind = firstTag(sync.serviceInfo.loadXmlMetaData(pm, "android.provider.CONTACTS_STRUCTURE"), "ContactsDataKind");
		assertEquals(app.getString(R.string.syncAccountMimeType), app.getString(kind.getAttributeResourceValue(ANDROID, "mimeType", 0)));
		// The class is loaded by the name the manifest gives and must be a Service subclass, or
		// the cast fails.
		Service service = Robolectric.buildService(Class.forName(sync.serviceInfo.name).asSubclass(Service.class)).create().get();
		assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
	}

	private static XmlResourceParser firstTag(XmlResourceParser parser, String name) throws Exception {
		// Returns the parser positioned on the first matching start tag so attributes can be read
		// from it. Reaching the end of the document fails with the tag's name.
		for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next())
			if (event == XmlResourceParser.START_TAG && parser.getName().equals(name))
				return parser;
		throw new AssertionError("No <" + name + ">");
	}
}
