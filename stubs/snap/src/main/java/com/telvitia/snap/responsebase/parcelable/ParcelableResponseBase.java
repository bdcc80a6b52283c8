// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.responsebase.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvitia.snap.responsebase.ResponseBase;

/**
 * Carries a ResponseBase across processes as its code, then its message.
 */
public class ParcelableResponseBase implements Parcelable
{
	private final ResponseBase responseBase;

	public ParcelableResponseBase(ResponseBase responseBase)
	{
		this.responseBase = responseBase;
	}

	protected ParcelableResponseBase(Parcel in)
	{
		int code = in.readInt();
		responseBase = new ResponseBase(code, in.readString());
	}

	public ResponseBase getResponseBaseObject() { return responseBase; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(responseBase.getResultCode());
		dest.writeString(responseBase.getResultMessage());
	}

	public static final Parcelable.Creator<ParcelableResponseBase> CREATOR = new Parcelable.Creator<ParcelableResponseBase>()
	{
		@Override
		public ParcelableResponseBase createFromParcel(Parcel in) { return new ParcelableResponseBase(in); }

		@Override
		public ParcelableResponseBase[] newArray(int size) { return new ParcelableResponseBase[size]; }
	};
}
