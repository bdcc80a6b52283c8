package com.telvitia.zcpaymentapi.parcelable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Interface for device preferences that need to be used cross services.
 */
public class ParcelableZCPaymentPreferences implements Parcelable
{
	private enum eValueType {FriendlyName, DefaultValue, Value}
	/**
	 * Maps each preference name to a nested Bundle of FriendlyName, DefaultValue and Value
	 * strings. This stays null when the Parcel constructor gets null. Lookups then fail with -8,
	 * and getPreferenceNames returns -1.
	 */
	private Bundle zcPayPrefs = null;

	// CREATOR for Parcelable
	public static final Parcelable.Creator<ParcelableZCPaymentPreferences> CREATOR = new Parcelable.Creator<ParcelableZCPaymentPreferences>()
	{
		public ParcelableZCPaymentPreferences createFromParcel(Parcel in) { return new ParcelableZCPaymentPreferences(in); }

		public ParcelableZCPaymentPreferences[] newArray(int size) { return new ParcelableZCPaymentPreferences[size]; }
	};

	/**
	 * Parameter-less constructor
	 */
	public ParcelableZCPaymentPreferences()
	{
		this.zcPayPrefs = new Bundle();
	}

	/**
	 * Constructor for Parcelable
	 *
	 * @param in The Parcel object from which to read the preferences.
	 */
	public ParcelableZCPaymentPreferences(Parcel in)
	{
		if(null != in)
		{
			// If this reads back null, writeToParcel still writes an empty Bundle.
			this.zcPayPrefs = in.readBundle();
		}
	}

	/**
	 * Deep copies the current Parcelable object.
	 *
	 * @return A deep copy of the current Parcelable object or null if error.
	 */
	public ParcelableZCPaymentPreferences deepCopy()
	{
		// rb stays at -1 when there are no keys, so an empty preference set returns null rather
		// than an empty copy.
		DataResponseBase<String> rb = new DataResponseBase<>(-1);
		String friendlyName, defaultValue, value;
		ArrayList<String> keys;
		ParcelableZCPaymentPreferences retVal = null;

		try
		{
			if (null != this.zcPayPrefs)
			{
				retVal = new ParcelableZCPaymentPreferences();
				keys = new ArrayList<>(this.zcPayPrefs.keySet());

				for (int i = 0; i < keys.size(); i++)
				{
					rb = getFriendlyName(keys.get(i));

					// Any failed read stops the copy. rb keeps that failure, and the check after
					// the loop turns the partial copy into null.
					if (ResponseBase.EResultType.Success == rb.getResultType())
						friendlyName = rb.getData();
					else
						break;

					rb = getDefaultValue(keys.get(i));

					if (ResponseBase.EResultType.Success == rb.getResultType())
						defaultValue = rb.getData();
					else
						break;

					rb = getValue(keys.get(i));

					if (ResponseBase.EResultType.Success == rb.getResultType())
						value = rb.getData();
					else
						break;

					// addPreference stores nulls as "", so a null value in the source comes back
					// as "" in the copy.
					rb = new DataResponseBase<>(retVal.addPreference(keys.get(i), friendlyName, defaultValue, value));

					if (ResponseBase.EResultType.Success != rb.getResultType())
						break;
				}
			}
		}
		catch (Exception ex)
		{
			retVal = null;
		}

		// A copy is returned only if the last step succeeded. Nothing partial is ever returned.
		if (ResponseBase.EResultType.Success != rb.getResultType())
			retVal = null;

		return retVal;
	}

	/**
	 * Allows to update the values of the preferences in the current Parcelable object using the values
	 * from a Parcelable object passed as param.
	 *
	 * @param in The Parcelable object from which to read the new values.
	 * @return A ResponseBase object indicating if the operation was successful or not.
	 */
	public ResponseBase UpdateValues(ParcelableZCPaymentPreferences in)
	{
		// This stays -1 when no names are shared, so an update with no overlap reports -1 even
		// though nothing failed.
		ResponseBase rb = new ResponseBase(-1);
		DataResponseBase<String[]> inPrefNamesRb;
		DataResponseBase<String> inValueRb;
		String[] prefNames;

		try
		{
			if ((null != in) && (null != this.zcPayPrefs))
			{
				inPrefNamesRb = in.getPreferenceNames();

				if(ResponseBase.EResultType.Success == inPrefNamesRb.getResultType())
				{
					prefNames = inPrefNamesRb.getData();

					for (int i = 0; i < prefNames.length; i++)
					{
						// If the preference exists in both "in" and the current object, then update the value in
						// the current object with the one in "in".
						if (this.zcPayPrefs.containsKey(prefNames[i]))
						{
							// Only names already present here are updated. Names found only in
							// "in" are ignored, not added.
							inValueRb = in.getValue(prefNames[i]);

							if(ResponseBase.EResultType.Success == inValueRb.getResultType())
							{
								// Only Value is copied. FriendlyName and DefaultValue keep this
								// object's values.
								rb = setValue(prefNames[i], inValueRb.getData());

								if(ResponseBase.EResultType.Success != rb.getResultType())
									break;
							}
							else
							{
								rb = inValueRb;
								break;
							}
						}
					}
				}
				else
					rb = inPrefNamesRb;
			}
			else
			{
				// Returned when either "in" or this object's bundle is null.
				rb = new ResponseBase(-999, "Invalid arguments");
			}
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
		}

		return rb;
	}

	/**
	 * Adds the description and values for a preference.
	 *
	 * @param name A string with the name of the preference to be added.
	 * @param friendlyName A string with the friendly name of the preference.
	 * @param defValue A string with the default value for the preference.
	 * @param value A string with the current value for the preference.
	 * @return A ResponseBase object indicating if the operation was successful or not.
	 */
	public ResponseBase addPreference(String name, String friendlyName, String defValue, String value)
	{
		ResponseBase rb = new ResponseBase(-1);
		Bundle prefDetails;

		try
		{
			prefDetails = new Bundle();

			// Null strings are stored as "" so the getters return "" for preferences added here. A
			// later setValue can still store null.
			prefDetails.putString(eValueType.FriendlyName.toString(), (null == friendlyName) ? "" : friendlyName);
			prefDetails.putString(eValueType.DefaultValue.toString(), (null == defValue) ? "" : defValue);
			prefDetails.putString(eValueType.Value.toString(), (null == value) ? "" : value);

			// Adding an existing name replaces its whole entry, including the friendly name and
			// default.
			this.zcPayPrefs.putBundle(name, prefDetails);
			rb = new ResponseBase(0);
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
		}

		return rb;
	}

	/**
	 * Retrieves an array with the names of all the preferences in the current Parcelable.
	 *
	 * @return A DataResponseBase object containing an array with the preference names, or an error response.
	 */
	public DataResponseBase<String[]> getPreferenceNames()
	{
		DataResponseBase<String[]> retVal = new DataResponseBase<>(-1);
		String[] newListArray;
		ArrayList<String> newList;


		try
		{
			if (null != this.zcPayPrefs)
			{
				// The order of names is whatever the Bundle's key set yields. It is not sorted.
				newList = new ArrayList<>(this.zcPayPrefs.keySet());

				// Allocates a new String[] with the size and contents of newList.
				newListArray = newList.toArray(new String[newList.size()]);

				retVal = new DataResponseBase<>(0);
				retVal.setData(newListArray);
			}
		}
		catch (Exception ex)
		{
			retVal = new DataResponseBase<>(-8, ex.getMessage());
		}

		return retVal;
	}

	/**
	 * Allows to set the current value for a preference.
	 *
	 * @param name A string with the name of the preference.
	 * @param value A string with the new value to be set for the preference.
	 * @return A ResponseBase object indicating if the operation was successful or not.
	 */
	public ResponseBase setValue(String name, String value)
	{
		ResponseBase rb = new ResponseBase(-1);
		Bundle prefDetails;

		try
		{
			// setValue never creates a preference. Unknown names give -999.
			if(!this.zcPayPrefs.containsKey(name))
				rb = new ResponseBase(-999, "Preference does not exist");
			else
			{
				prefDetails = this.zcPayPrefs.getBundle(name);
				// The value is stored as given, so a null here makes getValue return null later.
				prefDetails.putString(eValueType.Value.toString(), value);

				this.zcPayPrefs.putBundle(name, prefDetails);
				rb = new ResponseBase(0);
			}
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
		}

		return rb;
	}

	/**
	 * Retrieves the friendly name of a preference.
	 *
	 * @param name A string with the name of the preference.
	 * @return A DataResponseBase object containing a string object with the preference's friendly name,
	 *         or an error response.
	 */
	public DataResponseBase<String> getFriendlyName(String name)
	{
		return getValueData(name, eValueType.FriendlyName);
	}

	/**
	 * Retrieves the default value of a preference.
	 *
	 * @param name A string with the name of the preference.
	 * @return A DataResponseBase object containing a string object with the preference's default value,
	 *         or an error response.
	 */
	public DataResponseBase<String> getDefaultValue(String name)
	{
		return getValueData(name, eValueType.DefaultValue);
	}

	/**
	 * Retrieves the current value of a preference.
	 *
	 * @param name A string with the name of the preference.
	 * @return A DataResponseBase object containing a string object with the preference's current value,
	 *         or an error response.
	 */
	public DataResponseBase<String> getValue(String name)
	{
		return getValueData(name, eValueType.Value);
	}

	/**
	 * Private method to retrieve any of the preference's values.
	 *
	 * @param name A string with the name of the preference.
	 * @param valueType One of the values from the eValueType enum indicating the value that is needed.
	 * @return A DataResponseBase object containing the value for the preference, or an error response.
	 */
	private DataResponseBase<String> getValueData(String name, eValueType valueType)
	{
		DataResponseBase<String> rb = new DataResponseBase<>(-1);
		Bundle prefDetails;

		try
		{
			if(!this.zcPayPrefs.containsKey(name))
				rb = new DataResponseBase<>(-999, "Preference does not exist");
			else
			{
				// If the entry is not a Bundle, this is null and the read below fails with -8.
				prefDetails = this.zcPayPrefs.getBundle(name);

				rb = new DataResponseBase<>(0);

				switch(valueType)
				{
					case FriendlyName:
						rb.setData(prefDetails.getString(eValueType.FriendlyName.toString()));
						break;
					case DefaultValue:
						rb.setData(prefDetails.getString(eValueType.DefaultValue.toString()));
						break;
					case Value:
						rb.setData(prefDetails.getString(eValueType.Value.toString()));
						break;
					default:
						rb.setData("");
						break;
				}
			}
		}
		catch (Exception ex)
		{
			rb = new DataResponseBase<>(-8, ex.getMessage());
		}

		return rb;
	}

	/**
	 * Method to create a ParcelableZCPaymentPreferences object from an XML file containing the Zebra
	 * Commerce preferences.<br>
	 * The format for this XML is as follows:
	 *
	 * <p><b>Example of Zebra Commerce preferences XML file</b></p>
	 * <code>
	 * <pre>
	 * |<?xml version="1.0" encoding="UTF-8" standalone="no"?>
	 * |<Settings intendedService="ZCPaymentService" version="1.0.0">
	 * |	<setting name="[RESOURCE_IDENTIFIER_1]" friendlyName="[FRIENDLY_NAME_1]" defaultValue="[DEFAULT_VALUE_1]" value="[CURRENT_VALUE_1]">
	 * |	<setting name="[RESOURCE_IDENTIFIER_2]" friendlyName="[FRIENDLY_NAME_2]" defaultValue="[DEFAULT_VALUE_2]" value="[CURRENT_VALUE_2]">
	 * |	.
	 * |	.
	 * |	.
	 * |	<setting name="[RESOURCE_IDENTIFIER_N]" friendlyName="[FRIENDLY_NAME_N]" defaultValue="[DEFAULT_VALUE_N]" value="[CURRENT_VALUE_N]">
	 * |<Settings>
	 * </pre>
	 * </code>
	 *
	 * @param xmlData A streamed byte array containing the XML data.
	 * @return A ParcelableZCPaymentPreferences containing the data from the XML file.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ParcelableZCPaymentPreferences parseFromXML(byte[] xmlData) throws XmlPullParserException, IOException
	{
		// Null input returns an empty set. An empty array makes nextTag throw.
		ParcelableZCPaymentPreferences retVal = new ParcelableZCPaymentPreferences();
		XmlPullParser parser = null;
		InputStream in = null;
		String name, friendlyName, defValue, value;

		try
		{
			if (null != xmlData)
			{
				in = new ByteArrayInputStream(xmlData);
				parser = Xml.newPullParser();

				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				// nextTag skips the XML declaration and whitespace to reach the root element.
				parser.nextTag();

				// The root must be named Settings, or this throws XmlPullParserException to the
				// caller.
				parser.require(XmlPullParser.START_TAG, null, "Settings");

				// Loop through all preferences and add them all to the interface
				while (XmlPullParser.END_DOCUMENT != parser.next())
				{
					// Matches a setting element at any depth, ignoring case.
					if ((XmlPullParser.START_TAG == parser.getEventType()) && (parser.getName().equalsIgnoreCase("setting")))
					{
						name = parser.getAttributeValue(null, "name");

						// A setting without a name or with an empty name is skipped silently.
						if ((null == name) || (0 == name.length()))
							continue;

						friendlyName = parser.getAttributeValue(null, "friendlyName");
						defValue = parser.getAttributeValue(null, "defaultValue");
						value = parser.getAttributeValue(null, "value");

						// Missing attributes become "". A repeated name keeps the last entry read.
						retVal.addPreference(name, friendlyName, defValue, value);
					}
				}
			}
		}
		finally
		{
			// The stream is closed even when parsing throws. The parser exceptions still reach the
			// caller.
			if (null != in)
				in.close();
		}

		return retVal;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// A Bundle is always written, so the Parcel constructor reads back a Bundle, possibly an
		// empty one.
		if (null == this.zcPayPrefs)
			parcel.writeBundle(new Bundle());
		else
			parcel.writeBundle(this.zcPayPrefs);
	}
}
