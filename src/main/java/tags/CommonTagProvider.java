package tags;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import reporting.HarmonyOsUtils;

/**
 * Tags of the running app: the process that sent the event and whether the system is HarmonyOS.
 */
public class CommonTagProvider implements TagProvider {
    @Override
    public List<Pair<String, String>> getTags() {
        List<Pair<String, String>> tags = new ArrayList<>();
        tags.add(new Pair<>("process", Application.getProcessName()));
        tags.add(new Pair<>("harmony_os", String.valueOf(HarmonyOsUtils.isHarmonyOs())));
        return tags;
    }
}
