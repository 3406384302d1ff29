/*
 * Carries one plugin request: a type code, the parameter text, an id unique within the process and
 * an optional callback. Only uid, type and param are written to a Parcel, so a request rebuilt
 * from a Parcel has no callback.
 */
package com.skplanet.payplanet.dodo.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.skplanet.dodo.IapPlugin;

import java.util.concurrent.atomic.AtomicLong;

public class IapRequest implements Parcelable {

    private IapPlugin.RequestCallback callBack;
    private String param;
    private final int type;
    private String uid;

    /**
     * Seeded from the clock when the class loads and advanced atomically, so ids from
     * generateUniqueId never repeat within a process, even across threads.
     */
    public static final AtomicLong BASE_UNIQUE = new AtomicLong(System.currentTimeMillis());

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order uid, type, param must match the reads in the Parcel constructor.
        dest.writeString(uid);
        dest.writeInt(type);
        dest.writeString(param);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<IapRequest> CREATOR = new Parcelable.Creator<IapRequest>() {

        @Override
        public IapRequest[] newArray(int size) {
            return new IapRequest[size];
        }

        @Override
        public IapRequest createFromParcel(Parcel in) {
            return new IapRequest(in);
        }
    };

    public static IapRequest makePaymentRequest(String param, IapPlugin.RequestCallback callBack) {
        // Payment requests use type 65282 and command requests 65281; each gets a fresh id.
        return new IapRequest(65282, param, callBack, generateUniqueId());
    }

    public static IapRequest makeCommandRequest(String param, IapPlugin.RequestCallback callBack) {
        return new IapRequest(65281, param, callBack, generateUniqueId());
    }

    public IapRequest(int type) {
        // param, callBack and uid stay null.
        this.type = type;

    }

    public IapRequest(int type, String param, IapPlugin.RequestCallback callBack, String uniqueId) {
        this.type = type;
        this.param = param;
        this.callBack = callBack;
        this.uid = uniqueId;
    }

    public IapRequest(Parcel in) {
        // callBack is not parceled, so it stays null on requests built here.
        this.uid = in.readString();
        this.type = in.readInt();
        this.param = in.readString();
    }

    public final String getUid() {
        return uid;
    }

    public final IapPlugin.RequestCallback getCallBack() {
        return callBack;
    }

    public final String getParam() {
        return param;
    }

    public static String generateUniqueId() {
        return String.valueOf(BASE_UNIQUE.getAndIncrement());
    }

}
