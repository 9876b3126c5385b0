/* Stand-in for the phone's map services (stubs/maps, see README): draws nothing, keeps what the app puts on the map. */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable, since the app hands it to the map fragment in its arguments. */
public final class GoogleMapOptions implements Parcelable {

    private boolean useViewLifecycleInFragment;

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        useViewLifecycleInFragment = useViewLifecycle;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(useViewLifecycleInFragment ? 1 : 0);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel source) {
            return new GoogleMapOptions().useViewLifecycleInFragment(source.readInt() != 0);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
