/*
 * Immutable pair of a granted flag and a message. It is flattened into a Parcel to travel with a
 * broadcast and rebuilt through CREATOR.
 */
package solmevia.comandaeletronica.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of the licence check made by LicenseMonitorService. It travels as the "License" extra
 * of the ACTION_LICENSE_RESULT broadcast.
 */
public class LicenseToken implements Parcelable {

    private final boolean mValidate;
    private final String mMessage;

    public LicenseToken(boolean validate, String message) {
        mValidate = validate;
        mMessage = message;
    }

    private LicenseToken(Parcel in) {
        // The flag travels as an int, 1 for true and 0 for false, and any nonzero value reads back
        // as true. This read order must match writeToParcel.
        mValidate = in.readInt() != 0;
        mMessage = in.readString();
    }

    // Indica se a licença foi concedida pelo servidor...
    public boolean checkValidate() {
        return mValidate;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValidate ? 1 : 0);
        dest.writeString(mMessage);
    }

    /**
     * Android finds this field by name to unmarshal the token from the broadcast extra.
     */
    public static final Parcelable.Creator<LicenseToken> CREATOR = new Parcelable.Creator<LicenseToken>() {

        @Override
        public LicenseToken createFromParcel(Parcel in) {
            return new LicenseToken(in);
        }

        @Override
        public LicenseToken[] newArray(int size) {
            return new LicenseToken[size];
        }
    };
}
