/*
 * Parcelable creator for UserProfile: unparcelling is left wholly to UserProfile's Parcel
 * constructor, and newArray gives a null-filled typed array of the asked size.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;

class UserProfileCreator implements Parcelable.Creator<UserProfile> {
    /*
    * (non-Javadoc)
    *
    * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
    */

    @Override
    public UserProfile createFromParcel(Parcel source) {
        return new UserProfile(source);
    }

    /*
    * (non-Javadoc)
    *
    * @see android.os.Parcelable.Creator#newArray(int)
    */

    @Override
    public UserProfile[] newArray(int size) {
        return new UserProfile[size];
    }
}
