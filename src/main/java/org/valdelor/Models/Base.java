package org.valdelor.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An organ base of a project: its server id, its name and whether it serves identification.
 */
public class Base implements Parcelable {

    private String id;
    private String name;
    private boolean isEnabled;

    public Base(String id, String name, boolean isEnabled) {
        this.id = id;
        this.name = name;
        this.isEnabled = isEnabled;
    }

    protected Base(Parcel in) {
        id = in.readString();
        name = in.readString();
        isEnabled = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (isEnabled ? 1 : 0));
    }

    public static final Creator<Base> CREATOR = new Creator<Base>() {
        @Override
        public Base createFromParcel(Parcel in) {
            return new Base(in);
        }

        @Override
        public Base[] newArray(int size) {
            return new Base[size];
        }
    };
}
