/*
 * Checks ParcelableZCPaymentPreferences built from a settings XML: parsing, lookups by setting
 * name, value updates, deep copy and the parcel round trip. The XML holds three setting elements.
 * The one without a name is skipped, and the capitalised Setting element is still read.
 */
package com.telvitia.zcpaymentapi.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableZCPaymentPreferencesTest {

	/**
	 * The capital-S Setting has no value attribute, so its value reads back as an empty string
	 * while its default is 30.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Settings intendedService=\"ZCPaymentService\" version=\"1.0.0\">\n"
			+ " <setting name=\"bt_address\" friendlyName=\"Terminal\" defaultValue=\"00:11:22:33:44:55\" value=\"AA:BB:CC:DD:EE:FF\"/>\n"
			+ " <setting friendlyName=\"no name\" value=\"x\"/>\n"
			+ " <Setting name=\"timeout\" friendlyName=\"Timeout\" defaultValue=\"30\"/>\n"
			+ "</Settings>";

	private static ParcelableZCPaymentPreferences parse() throws Exception {
		return ParcelableZCPaymentPreferences.parseFromXML(XML.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parseFromXmlSkipsSettingsWithoutName() throws Exception {
		ParcelableZCPaymentPreferences prefs = parse();
		assertEquals(2, prefs.getPreferenceNames().getData().length);
		assertEquals("Terminal", prefs.getFriendlyName("bt_address").getData());
		assertEquals("AA:BB:CC:DD:EE:FF", prefs.getValue("bt_address").getData());
		assertEquals("", prefs.getValue("timeout").getData());
		assertEquals("30", prefs.getDefaultValue("timeout").getData());
	}

	@Test
	public void setValueAndUpdateValuesTouchOnlyKnownNames() throws Exception {
		ParcelableZCPaymentPreferences prefs = parse();
		// An unknown name gives result code -999 for both set and get.
		assertEquals(-999, prefs.setValue("unknown", "1").getResultCode());
		assertEquals(-999, prefs.getValue("unknown").getResultCode());

		ParcelableZCPaymentPreferences update = new ParcelableZCPaymentPreferences();
		update.addPreference("timeout", "Other", "99", "45");
		update.addPreference("extra", "Extra", "", "1");
		// UpdateValues copies values only for names already present. timeout takes 45 but keeps
		// its parsed friendly name, and extra is not added.
		assertEquals(0, prefs.UpdateValues(update).getResultCode());
		assertEquals("45", prefs.getValue("timeout").getData());
		assertEquals("Timeout", prefs.getFriendlyName("timeout").getData());
		assertEquals(-999, prefs.getValue("extra").getResultCode());
	}

	@Test
	public void deepCopyAndParcelKeepEverything() throws Exception {
		ParcelableZCPaymentPreferences prefs = parse();
		ParcelableZCPaymentPreferences copy = prefs.deepCopy();
		prefs.setValue("bt_address", "changed");
		assertEquals("AA:BB:CC:DD:EE:FF", copy.getValue("bt_address").getData());
		// Deep-copying an empty preferences object returns null.
		assertNull(new ParcelableZCPaymentPreferences().deepCopy());

		Parcel parcel = Parcel.obtain();
		// The copy is parcelled after the original was changed, so the read-back still holds the
		// parsed value.
		copy.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ParcelableZCPaymentPreferences back = ParcelableZCPaymentPreferences.CREATOR.createFromParcel(parcel);
		assertEquals("30", back.getDefaultValue("timeout").getData());
		assertEquals("AA:BB:CC:DD:EE:FF", back.getValue("bt_address").getData());
	}
}
