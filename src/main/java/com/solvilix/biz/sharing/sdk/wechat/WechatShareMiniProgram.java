package com.solvilix.biz.sharing.sdk.wechat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mini program card shared to a WeChat chat.
 */
public class WechatShareMiniProgram implements Parcelable {

    private final String mpWebPageUrl;
    private final int mpType;
    private final String mpUserName;
    private final String mpPath;
    private final String title;
    private final String description;
    private final byte[] mpThumb;

    public WechatShareMiniProgram(String mpWebPageUrl, int mpType, String mpUserName, String mpPath,
                                  String title, String description, byte[] mpThumb) {
        this.mpWebPageUrl = mpWebPageUrl;
        this.mpType = mpType;
        this.mpUserName = mpUserName;
        this.mpPath = mpPath;
        this.title = title;
        this.description = description;
        this.mpThumb = mpThumb;
    }

    public String getMpWebPageUrl() {
        return mpWebPageUrl;
    }

    public int getMpType() {
        return mpType;
    }

    public String getMpUserName() {
        return mpUserName;
    }

    public String getMpPath() {
        return mpPath;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getMpThumb() {
        return mpThumb;
    }

    protected WechatShareMiniProgram(Parcel in) {
        mpWebPageUrl = in.readString();
        mpType = in.readInt();
        mpUserName = in.readString();
        mpPath = in.readString();
        title = in.readString();
        description = in.readString();
        mpThumb = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mpWebPageUrl);
        dest.writeInt(mpType);
        dest.writeString(mpUserName);
        dest.writeString(mpPath);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeByteArray(mpThumb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WechatShareMiniProgram> CREATOR = new Creator<WechatShareMiniProgram>() {
        @Override
        public WechatShareMiniProgram createFromParcel(Parcel in) {
            return new WechatShareMiniProgram(in);
        }

        @Override
        public WechatShareMiniProgram[] newArray(int size) {
            return new WechatShareMiniProgram[size];
        }
    };
}
