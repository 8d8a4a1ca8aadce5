/*
 * Part of the backend stand-in (see ApiServer): the advert area's endpoints. Today's own splash
 * advert (404 when there is none) and its image (a small solid-colour PNG made on the fly), and the
 * channel attribution reports (ActivateApi: honor, huawei, oppo, xiaomi, vivo), each recorded as
 * received.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AdvertHandler {

    static final String PATH_SPLASH_TODAY = "/goods/api/v1/adverts/splash/today";
    static final String PATH_SPLASH_IMAGE = "/goods/adverts/splash/image.png";
    static final String PATH_ACTIVATION = "/goods/api/v1/activation/";
    static final String[] CHANNELS = {"honor", "huawei", "oppo", "xiaomi", "vivo"};

    /** One attribution report: its channel, query string and body as the server got them. */
    public static final class Activation {
        public final String channel;
        public final String query;
        public final String body;

        Activation(String channel, String query, String body) {
            this.channel = channel;
            this.query = query;
            this.body = body;
        }
    }

    private final ApiServer mServer;
    private final List<Activation> mActivations = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger mImageDownloads = new AtomicInteger();
    private volatile boolean mSplashToday = true;

    AdvertHandler(ApiServer server) {
        mServer = server;
    }

    void register() {
        mServer.route("GET", PATH_SPLASH_TODAY, this::splashToday);
        mServer.route("GET", PATH_SPLASH_IMAGE, this::splashImage);
        for (String channel : CHANNELS) {
            String method = channel.equals("honor") || channel.equals("xiaomi") ? "GET" : "POST";
            mServer.route(method, PATH_ACTIVATION + channel, exchange -> activation(channel, exchange));
        }
    }

    /** Whether an own splash advert runs today (it does unless a test says not). */
    public void setSplashToday(boolean running) {
        mSplashToday = running;
    }

    public int getImageDownloads() {
        return mImageDownloads.get();
    }

    public List<Activation> getActivations() {
        synchronized (mActivations) {
            return new ArrayList<>(mActivations);
        }
    }

    /** AdvertSplash: {id, cover_url, link_url}; the id is today's date. */
    private void splashToday(ApiServer.Exchange exchange) throws IOException {
        if (!mSplashToday) {
            exchange.sendError(404, "No splash advert today");
            return;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Map<String, Object> splash = new LinkedHashMap<>();
        splash.put("id", today);
        splash.put("cover_url", mServer.getBaseUrl() + PATH_SPLASH_IMAGE.substring(1) + "?date=" + today);
        splash.put("link_url", "");
        exchange.sendJson(200, splash);
    }

    private void splashImage(ApiServer.Exchange exchange) throws IOException {
        mImageDownloads.incrementAndGet();
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF7A45));
        g.fillRect(0, 0, 90, 160);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.sendBytes(200, "image/png", png.toByteArray());
    }

    private void activation(String channel, ApiServer.Exchange exchange) throws IOException {
        mActivations.add(new Activation(channel, exchange.rawQuery(), exchange.body()));
        exchange.sendJson(200, Collections.singletonMap("code", 0));
    }
}
