package app.api;

import android.content.Context;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

public class SslCertificates {

	public static OkHttpClient.Builder buildTrustedClientBuilder(Context context) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Collection<? extends Certificate> intermediateCertificates = certificateFactory.generateCertificates(openCertificateStream());
		if (intermediateCertificates.isEmpty()) throw new IllegalArgumentException("expected non-empty set of trusted certificates");

		// Trust the bundled certificates together with the system's accepted issuers.
		KeyStore keyStore = createEmptyKeyStore("".toCharArray());
		int index = 0;
		for (Certificate certificate : intermediateCertificates) {
			keyStore.setCertificateEntry(Integer.toString(index++), certificate);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
					keyStore.setCertificateEntry(certificate.getSubjectDN().getName(), certificate);
				}
			}
		}
		TrustManagerFactory factory2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory2.init(keyStore);
		X509TrustManager trustManager = (X509TrustManager) factory2.getTrustManagers()[0];

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[]{ trustManager }, null);
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		return new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory, trustManager);
	}

	private static KeyStore createEmptyKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, password);
			return keyStore;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static InputStream openCertificateStream() {
		Buffer buffer = new Buffer();

		buffer.writeUtf8("" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"");
		buffer.writeUtf8("" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"");
		buffer.writeUtf8("" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"");
		buffer.writeUtf8("" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"" +
			"");
		return buffer.inputStream();
	}
}
