/*
 * Parcelable creator for StoreItem: unparcelling is left wholly to StoreItem's Parcel constructor,
 * and newArray gives a null-filled typed array of the asked size.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;

class StoreItemCreator implements Parcelable.Creator<StoreItem> {
    /*
    * (non-Javadoc)
    *
    * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
    */

    @Override
    public StoreItem createFromParcel(Parcel source) {
        return new StoreItem(source);
    }

    /*
    * (non-Javadoc)
    *
    * @see android.os.Parcelable.Creator#newArray(int)
    */

    @Override
    public StoreItem[] newArray(int size) {
        return new StoreItem[size];
    }
}
