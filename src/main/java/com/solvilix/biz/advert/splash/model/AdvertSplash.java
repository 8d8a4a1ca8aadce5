package com.solvilix.biz.advert.splash.model;

import android.text.TextUtils;

import com.solvilix.base.http.Model;

/**
 * Today's own splash advert as the server gives it (snake_case JSON: id, cover_url, link_url).
 */
public class AdvertSplash extends Model {
    public String id;
    public String coverUrl;
    public String linkUrl;

    /** Same advert with the same image: a cached image of it can be shown again. */
    public boolean isSame(AdvertSplash other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(coverUrl, other.coverUrl);
    }
}
