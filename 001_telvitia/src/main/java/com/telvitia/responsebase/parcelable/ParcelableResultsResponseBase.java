/*
 * Wraps a response carrying payment results so it can be passed as a Parcelable. The public
 * constructor gives the wrapper its own results object, and the parcel constructor rebuilds the
 * response from the fields the superclass reads, then the results object. writeToParcel writes
 * them in that same order.
 */
package com.telvitia.responsebase.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.parcelable.ParcelableResponseBase;
import com.telvitia.zcpaymentapi.PayResultsBase;

public class ParcelableResultsResponseBase extends ParcelableResponseBase {

	private DataResponseBase<PayResultsBase> mValue = null; 

    public ParcelableResultsResponseBase(DataResponseBase<PayResultsBase> rbIn) {
    	super(rbIn);
    	if (rbIn != null) {
    		mValue = rbIn;
    		PayResultsBase prb = rbIn.getData();
    		if (prb != null) {
    			// Builds a new response from the input and gives it a copy of the results made by
    			// the PayResultsBase copy constructor; without data the input object itself is
    			// kept.
    			mValue = new DataResponseBase<PayResultsBase>(rbIn);
    			mValue.setData(new PayResultsBase(rbIn.getData()));
    		}
    	}
    }

    @SuppressWarnings("rawtypes")
	private ParcelableResultsResponseBase(Parcel in) {
		super(in);
		if (in != null) {
			mValue = new DataResponseBase((ResponseBase)(super.getResponseBaseObject()));
			// Must come after the superclass read to match the write order in writeToParcel; a
			// null written there comes back as null and leaves the data unset.
			PayResultsBase r = in.readParcelable(PayResultsBase.class.getClassLoader());
			if (r != null) {
				mValue.setData(r);
			}
		}
	}

    @Override
    public DataResponseBase<PayResultsBase> getResponseBaseObject() {
        return mValue;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	PayResultsBase r = (mValue != null) ? mValue.getData() : null;
    	dest.writeParcelable(r, flags);
    }

    public static final android.os.Parcelable.Creator<ParcelableResultsResponseBase> CREATOR = new android.os.Parcelable.Creator<ParcelableResultsResponseBase>() {
        @Override
        public ParcelableResultsResponseBase createFromParcel(Parcel in) {
            return new ParcelableResultsResponseBase(in);
        }

        @Override
        public ParcelableResultsResponseBase[] newArray(int size) {
            return new ParcelableResultsResponseBase[size];
        }
    };

}
