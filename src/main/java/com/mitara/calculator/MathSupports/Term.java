package com.mitara.calculator.MathSupports;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A number or an operator of an expression. Terms are kept in a Bundle that stays in the process,
 * so only the term's text is written.
 */
public abstract class Term implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toString());
    }
}
