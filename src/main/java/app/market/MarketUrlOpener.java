package app.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solvilix.base.http.WalleChannelService;
import com.solvilix.biz.market.api.MarketApiRepository;

import java.util.Map;

import rx.functions.Func1;

import rx.Observable;
import rx.Subscriber;
import app.scheduler.MainSchedulers;
import rx.schedulers.Schedulers;

public class MarketUrlOpener {

    public static Observable<String> buildMarketUrl(final Context context, final String pkg, Map<String, String> params) {
        String extraParams = "";
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                extraParams += ("&" + entry.getKey() + "=" + entry.getValue());
            }
        }
        final String sourcePkg = context.getPackageName();
        // Opening the caller's own package never makes a network request.
        if (isSamePackage(sourcePkg, pkg)) {
            return Observable.just("market://details?id=" + pkg + extraParams);
        } else if ("xiaomi-channel".equals(WalleChannelService.getChannel(context))) {
            final String finalExtraParams = extraParams;
            // The extra params are not sent with the request; they appear only in the fallback
            // link.
            return MarketApiRepository.getInstance(context).fetchMarketUrl(pkg, sourcePkg, "1")
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
                        @Override
                        public Observable<? extends String> call(Throwable throwable) {
                            // Fall back to the plain market link when the request fails
                            return Observable.just("market://details?id=" + pkg + finalExtraParams);
                        }
                    });
        } else {
            return Observable.just("market://details?id=" + pkg + extraParams);
        }
    }

    public static void openMarket(Context context, String pkg)
    {
        openMarketWithParams(context, pkg, null);
    }

    public static void openMarketWithParams(final Context context, String pkg, Map<String, String> params)
    {
        buildMarketUrl(context, pkg, params)
                .observeOn(MainSchedulers.get())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, "没有找到应用市场", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Null-safe on the first argument; a null pkg1 is never treated as equal, even to a null pkg2.
     */
    static boolean isSamePackage(String pkg1, String pkg2) {
        return pkg1 != null && pkg1.equals(pkg2);
    }
}
