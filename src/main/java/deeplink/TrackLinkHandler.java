/*
 * Resolves tracking and short links through a network call before opening them. A match on any of
 * three prefixes sends the URL to fetchTrackPage, which shows a progress dialog and calls
 * ApiClient.resolveLink on the io scheduler. Back on the main scheduler, it opens the returned
 * location through LinkDispatcher or shows the error as a toast.
 */
package deeplink;

import android.widget.Toast;

import com.solvilix.base.http.resp.v3.sb.SBRespController;
import com.solvilix.base.http.resp.v3.sb.SBRespHandler;
import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.scheduler.MainSchedulers;
import api.ApiClient;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class TrackLinkHandler extends UrlHandler {

    /**
     * The patterns are anchored only at the start, so any URL beginning with one of these prefixes
     * matches, whether it uses http or https.
     */
    private final Pattern trackPattern = Pattern.compile("^(http|https)://www.vendor.example/track/");
    private final Pattern h10TrackPattern = Pattern.compile("^(http|https)://h10.vendor.example/s/track");
    private final Pattern shortLinkPattern = Pattern.compile("^(http|https)://s.vendor.example");

    private void fetchTrackPage(Renderable target, String url) {
        // Shown before the request starts; each callback dismisses it as its first step, so every
        // completed request clears it.
        target.showProgressDialog();

        Subscription sub = ApiClient.getInstance(target.getContext())
                .resolveLink(url)
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(SBRespController.create(target.getContext(), new SBRespHandler<String>() {
                    @Override
                    public void onSuccess(String location) {
                        target.dismissProgressDialog();
                        
                        // The resolved location is handed back to LinkDispatcher instead of being
                        // opened here, so whatever that URL is decides where it goes next.
                        LinkDispatcher.openLinkInRenderable(target, location);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        target.dismissProgressDialog();
                        // The toast text is the raw message of the failure.
                        Toast.makeText(target.getContext(), error.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }));
        // 页面销毁时取消请求
        target.bindState(Renderable.State.DESTROY, new Renderable.SubscriptionHolder(sub));
    }

    @Override
    public boolean canHandle(Renderable target, String url) {
        return trackPattern.matcher(url).find()
                || h10TrackPattern.matcher(url).find()
                || shortLinkPattern.matcher(url).find();
    }

    @Override
    public boolean handle(Renderable target, String URL) {
        // The three checks run in the same order as in canHandle and all lead to the same fetch;
        // they differ only in which prefix matched.
        Matcher m = trackPattern.matcher(URL);
        if (m.find()) {
            fetchTrackPage(target, URL);
            return true;
        }

        Matcher m2 = h10TrackPattern.matcher(URL);
        if (m2.find()) {
            fetchTrackPage(target, URL);
            return true;
        }

        Matcher m3 = shortLinkPattern.matcher(URL);
        if (m3.find()) {
            fetchTrackPage(target, URL);
            return true;
        }
        return false;
    }
}
