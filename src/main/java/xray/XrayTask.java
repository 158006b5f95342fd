/*
 * Serves two LibXray callbacks from one class, chosen by kind at construction. For kind 26 the
 * constructor collects every accepted issuer of the platform's default X509 trust managers as a
 * PEM string, and hasNext and next walk that list. protectFd reaches the running service through
 * its static instance and works for any kind.
 */
package xray;

import android.util.Base64;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.StringIterator;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Kind 26 iterates the system CA certificates as PEM strings. Kind 27 is the socket controller
 * LibXray calls to keep its own sockets out of the tunnel.
 */
public final class XrayTask implements StringIterator, XrayController {
    public final int kind;
    public final Iterator<String> certificates;

    public XrayTask(int kind) {
        this.kind = kind;
        // The certificate list is read once, eagerly. Later changes to the system store do not
        // show in this iterator, and kinds other than 26 keep a null iterator.
        this.certificates = kind == 26 ? systemCertificates().iterator() : null;
    }

    @Override
    public final boolean hasNext() {
        return this.certificates.hasNext();
    }

    @Override
    public final String next() {
        return this.certificates.next();
    }

    @Override
    public final boolean protectFd(long fd) {
        TorviViaService service = TorviViaService.instance;
        // Answers false when no service instance exists. The long descriptor is narrowed to int
        // for VpnService.protect.
        return service != null && service.protect((int) fd);
    }

    private static List<String> systemCertificates() {
        List<String> pems = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker
                        // starts on its own line.
                        pems.add("-----BEGIN CERTIFICATE-----\n"
                                + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                                + "-----END CERTIFICATE-----\n");
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // Turns the checked failure into an unchecked one, which is thrown out of the
            // constructor.
            throw new IllegalStateException("System certificates unavailable", e);
        }
        return pems;
    }
}
