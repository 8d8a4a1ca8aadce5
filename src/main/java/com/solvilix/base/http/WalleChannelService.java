/*
 * Returns the app's channel name, preferring AppIdentity's value and otherwise reading it through
 * ChannelReader with "-channel" appended, or "unknown" if that read throws. isGooglePlayChannel
 * checks whether the result contains "google".
 */
package com.solvilix.base.http;

import android.content.Context;

import channel.ChannelReader;
import identity.AppIdentity;

import org.apache.commons.lang.StringUtils;

public class WalleChannelService {

    public static String getChannel(Context context) {

        String channel = AppIdentity.getChannel(context);

        if (!StringUtils.isEmpty(channel)) {
            return channel;
        }

        String channelFromWall = "unknown";
        try {
            channelFromWall = ChannelReader.readChannel(context, "exampleapp") + "-" + "channel";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelFromWall;
    }

    public static boolean isGooglePlayChannel(Context context) {
        String channel = getChannel(context);
        return StringUtils.contains(channel, "google");
    }
}
