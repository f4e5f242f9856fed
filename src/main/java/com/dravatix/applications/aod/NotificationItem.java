package com.dravatix.applications.aod;

import android.os.Parcel;
import android.os.Parcelable;

// One notification, as the overlay needs it.
// Parcelable so it can be passed around in intents and bundles.
public final class NotificationItem implements Parcelable
{
    public String pkg = "";
    public String key = "";

    public int color = Prefs.DEFAULT_COLOR;
    public long postTime = 0;
    public boolean batteryEvent = false;

    // `number` is the notification's counter, 0 when none is reported.
    // `iconRes` is the small icon resource id and `accent` the accent colour,
    // both 0 when unset.
    public int number = 0;
    public int iconRes = 0;
    public int accent = 0;

    public NotificationItem() {}

    @Override
    public int describeContents()
    {
        // Carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order written here must match the Parcel constructor field for field. A field added
        // to one side must be added to the other at the same position.
        dest.writeString(pkg);
        dest.writeString(key);
        dest.writeInt(color);
        dest.writeLong(postTime);
        // The boolean travels as a byte 1 or 0 and is read back as non-zero.
        dest.writeByte((byte) (batteryEvent ? 1 : 0));
        dest.writeInt(number);
        dest.writeInt(iconRes);
        dest.writeInt(accent);
    }

    protected NotificationItem(Parcel in)
    {
        // A null pkg or key is written as null and reads back as null, not as the "" default.
        pkg = in.readString();
        key = in.readString();
        color = in.readInt();
        postTime = in.readLong();
        batteryEvent = in.readByte() != 0;
        number = in.readInt();
        iconRes = in.readInt();
        accent = in.readInt();
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Creator<NotificationItem> CREATOR =
        new Creator<NotificationItem>()
        {
            @Override
            public NotificationItem createFromParcel(Parcel in)
            {
                return new NotificationItem(in);
            }

            @Override
            public NotificationItem[] newArray(int size)
            {
                return new NotificationItem[size];
            }
        };
}
