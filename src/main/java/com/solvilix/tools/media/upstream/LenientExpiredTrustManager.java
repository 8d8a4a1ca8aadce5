/*
 * Wraps the system default X509TrustManager so that a server chain failing only because a
 * certificate has expired is still accepted. If the default check fails, its cause chain is
 * searched for CertificateExpiredException. When one is found, the event is logged and tracked,
 * and the chain is revalidated by PKIX against the same trust anchors with the clock set just
 * after the leaf's notBefore. Any other failure becomes a CertificateException, and
 * createSocketFactory installs an instance into a TLS SSLContext.
 */
package com.solvilix.tools.media.upstream;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Keep;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tracking.Event;
import tracking.EventTracker;

@SuppressLint("CustomX509TrustManager")
public final class LenientExpiredTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;
    private final Method serverTrustedMethod;

    public LenientExpiredTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore)null);
        // A null KeyStore makes the factory use the system trust store; the first manager is
        // assumed to be an X509TrustManager.
        this.delegate = (X509TrustManager)tmf.getTrustManagers()[0];

        Method m = null;
        try {
            m = delegate.getClass().getMethod("checkServerTrusted", new Class[]{
                    X509Certificate[].class, String.class, String.class
            });
        } catch (NoSuchMethodException ignored) {
        }
        // The hostname-aware checkServerTrusted of the delegate's class is found by reflection. It
        // stays null when that class lacks the method, and then only the two-argument check runs.
        serverTrustedMethod = m;
    }

    public static SSLSocketFactory createSocketFactory(LenientExpiredTrustManager tm)
            throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{tm}, new SecureRandom());
        return ctx.getSocketFactory();
    }

    private List<X509Certificate> checkServerTrustedIgnoringExpiry(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        try {
            // With a hostname and the reflected method, the delegate's hostname-aware check runs,
            // and a List it returns is passed through. Otherwise the plain check runs and the
            // chain is returned as given.
            if (hostname != null && serverTrustedMethod != null) {
                // delegate.checkServerTrusted(chain, authType, hostname)
                Object ret = serverTrustedMethod.invoke(delegate, chain, authType, hostname);
                if (ret instanceof List) return (List<X509Certificate>)ret;
                return Arrays.asList(chain);
            }
            delegate.checkServerTrusted(chain, authType);
            return Arrays.asList(chain);
        } catch (Throwable t) {
            // 仅忽略“过期”，其他错误仍拒绝
            Throwable cur = t;
            Set<Throwable> seen = new HashSet<>();
            // The seen set ends the walk if a cause chain loops back on itself.
            while (cur != null && seen.add(cur)) {
                if (cur instanceof CertificateExpiredException) {
                    Log.w("MediaSSL", "ssl cert expired: " + cur.getMessage());
                    EventTracker.getInstance()
                            .event("arch-media3_cert_expired")
                            .put("message", cur.getMessage())
                            .send();
                    checkChainWithoutExpiry(chain);
                    return Arrays.asList(chain);
                }
                cur = cur.getCause();
            }
            // Non-certificate failures, including reflection errors, are wrapped so callers only
            // see CertificateException.
            if (t instanceof CertificateException) throw (CertificateException)t;
            throw new CertificateException(t);
        }
    }

    private void checkChainWithoutExpiry(X509Certificate[] chain) throws CertificateException {
        try {
            // 1) 组装证书路径（保持链的顺序：server -> intermediate -> ... -> root）
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath path = cf.generateCertPath(Arrays.asList(chain));

            // 2) 信任锚取自系统默认信任管理器
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate ca : delegate.getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(ca, null));
            }
            PKIXParameters pkix = new PKIXParameters(anchors);

            // Revocation checking is off, so no CRL or OCSP lookup takes place during the
            // revalidation.
            pkix.setRevocationEnabled(false);

            // 3) 设置验证时间为“服务器证书 notBefore 之后”，既通过中间证书有效期，又不触发叶证书过期检查
            Date time = new Date(chain[0].getNotBefore().getTime() + 1000L);
            pkix.setDate(time);

            // 4) 执行验证（签名、约束、算法等都会校验；只有有效期被“提前”）
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(path, pkix);
        } catch (Exception e) {
            throw new CertificateException("Certificate not trusted (other than expiry).", e);
        }
   }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Passes a null hostname, so only the delegate's plain two-argument check runs.
        checkServerTrustedIgnoringExpiry(chain, authType, null);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    /**
     * Kept through code shrinking because callers locate this overload by name, the same way the
     * constructor locates the delegate's overload.
     */
    @Keep
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        return checkServerTrustedIgnoringExpiry(chain, authType, hostname);
    }
}
