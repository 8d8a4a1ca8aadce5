/*
 * Describes one WeChat share as a parcelable value object. Each static factory sets the type and
 * the chat-or-Moments flag through the private constructor, then fills only the fields that type
 * uses and leaves the rest null. Readers switch on getType to know which getters hold data. The
 * Parcel constructor and writeToParcel must keep the same field order for the object to survive
 * being passed between screens or saved state.
 */
package com.solvilix.biz.sharing.sdk.wechat;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One WeChat share. type: 0 bitmap, 1 local image path, 2 image bytes, 3 web page (the bytes are
 * its thumbnail), 4 text (the description is the text). isFrd: true to a chat, false to Moments.
 */
public class WechatShareData implements Parcelable {

    /**
     * Type codes: each factory fixes exactly one, and it decides which of the nullable fields
     * below are set.
     */
    public static final int TYPE_BITMAP = 0;
    public static final int TYPE_IMAGE_PATH = 1;
    public static final int TYPE_IMAGE_BYTES = 2;
    public static final int TYPE_WEBPAGE = 3;
    public static final int TYPE_TEXT = 4;

    /**
     * Only type and isFrd are final; the others are filled just after construction by the factory
     * for that type.
     */
    private final int type;
    private final boolean isFrd;
    private Bitmap shareImgBmp;
    private String shareImgLocalPath;
    private byte[] shareImgByteData;
    private String title;
    private String description;
    private String shareUrl;

    private WechatShareData(int type, boolean isFrd) {
        this.type = type;
        this.isFrd = isFrd;
    }

    /**
     * Text goes into description; title, shareUrl and all image fields stay null.
     */
    public static WechatShareData createTextShare(String text, boolean isFrd) {
        WechatShareData data = new WechatShareData(TYPE_TEXT, isFrd);
        data.description = text;
        return data;
    }

    /**
     * The thumbnail shares shareImgByteData with TYPE_IMAGE_BYTES, so only getType tells a page
     * thumbnail from a full image.
     */
    public static WechatShareData createWebpageShare(String title, String description, String shareUrl,
                                                     byte[] thumbData, boolean isFrd) {
        WechatShareData data = new WechatShareData(TYPE_WEBPAGE, isFrd);
        data.title = title;
        data.description = description;
        data.shareUrl = shareUrl;
        data.shareImgByteData = thumbData;
        return data;
    }

    public static WechatShareData createBitmapShare(Bitmap bitmap, boolean isFrd) {
        WechatShareData data = new WechatShareData(TYPE_BITMAP, isFrd);
        data.shareImgBmp = bitmap;
        return data;
    }

    public static WechatShareData createImagePathShare(String path, boolean isFrd) {
        WechatShareData data = new WechatShareData(TYPE_IMAGE_PATH, isFrd);
        data.shareImgLocalPath = path;
        return data;
    }

    public static WechatShareData createImageBytesShare(byte[] bytes, boolean isFrd) {
        WechatShareData data = new WechatShareData(TYPE_IMAGE_BYTES, isFrd);
        data.shareImgByteData = bytes;
        return data;
    }

    public int getType() {
        return type;
    }

    public boolean isFrd() {
        return isFrd;
    }

    public Bitmap getShareImgBmp() {
        return shareImgBmp;
    }

    public String getShareImgLocalPath() {
        return shareImgLocalPath;
    }

    public byte[] getShareImgByteData() {
        return shareImgByteData;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * one side only shifts every later read.
     */
    protected WechatShareData(Parcel in) {
        type = in.readInt();
        // isFrd travels as one byte, 1 or 0, so any non-zero byte reads back as true.
        isFrd = in.readByte() != 0;
        shareImgBmp = in.readParcelable(Bitmap.class.getClassLoader());
        shareImgLocalPath = in.readString();
        // A null array written by writeByteArray comes back as null here, so text and path shares
        // keep a null byte field.
        shareImgByteData = in.createByteArray();
        title = in.readString();
        description = in.readString();
        shareUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (isFrd ? 1 : 0));
        dest.writeParcelable(shareImgBmp, flags);
        dest.writeString(shareImgLocalPath);
        dest.writeByteArray(shareImgByteData);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(shareUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR field to rebuild instances through the Parcel constructor
     * and to allocate typed arrays.
     */
    public static final Creator<WechatShareData> CREATOR = new Creator<WechatShareData>() {
        @Override
        public WechatShareData createFromParcel(Parcel in) {
            return new WechatShareData(in);
        }

        @Override
        public WechatShareData[] newArray(int size) {
            return new WechatShareData[size];
        }
    };
}
