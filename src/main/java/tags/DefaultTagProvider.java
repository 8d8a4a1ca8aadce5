/*
 * Builds a new list of three device tags on each call. The API level is turned into a string
 * because every tag value is a String.
 */
package tags;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Tags of the device: maker, model and Android version.
 */
public class DefaultTagProvider implements TagProvider {
    @Override
    public List<Pair<String, String>> getTags() {
        List<Pair<String, String>> tags = new ArrayList<>();
        tags.add(new Pair<>("manufacturer", Build.MANUFACTURER));
        tags.add(new Pair<>("model", Build.MODEL));
        tags.add(new Pair<>("sdk_int", String.valueOf(Build.VERSION.SDK_INT)));
        return tags;
    }
}
