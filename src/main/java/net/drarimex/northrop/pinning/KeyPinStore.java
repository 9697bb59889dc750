/*
 * Builds one process-wide TLS SSLContext that trusts only server chains anchored in the X.509
 * certificates bundled as app assets. getInstance runs the constructor once. The constructor loads
 * each asset into an empty in-memory KeyStore, passes that store to a TrustManagerFactory and
 * initialises the context. getContext hands the context out, and RestClient takes its socket
 * factory from it.
 */
package net.drarimex.northrop.pinning;

import android.content.Context;

import java.io.BufferedInputStream;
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

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class KeyPinStore {
	
	/**
	 * Stays null until a constructor call succeeds, so a failed load is retried on the next
	 * getInstance call.
	 */
	private static KeyPinStore instance = null;
	
	private final static String[] CERTS_PATH = {
		"us2onecontact.cer",
		"onecontactglobal.cer",
		"gmsonecontact.cer",
		"atosonecontactweb.cer"
	};
	
	private SSLContext sslContext = SSLContext.getInstance("TLS");
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. The context argument is
	 * used only on that first successful call and is ignored afterwards.
	 */
	public static synchronized KeyPinStore getInstance(Context context) throws CertificateException,
		      IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		
		if(instance == null) {
			instance = new KeyPinStore(context);
		}
		return instance;
	}
	
	private KeyPinStore(Context context) throws CertificateException,
		      IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
	    // Load CAs from an InputStream
	    // (could be from a resource or ByteArrayInputStream or ...)
	    
	    // Create a KeyStore containing our trusted CAs
	    String keyStoreType = KeyStore.getDefaultType();
	    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	    
	    keyStore.load(null, null);
	    
	    for(String certPath: CERTS_PATH)
	    {
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		    InputStream caInput = new BufferedInputStream(context.getAssets().open(certPath));
		    Certificate ca = null;
		    String alias;
		    try {
		        ca = cf.generateCertificate(caInput);
		        // The subject distinguished name becomes the alias, so if two assets have the same
		        // subject, only the later certificate stays in the store.
		        alias = ((X509Certificate) ca).getSubjectX500Principal().getName();
		        System.out.println(alias + "=" + ((X509Certificate) ca).getSubjectDN());
		    } finally {
		        caInput.close();
		    }
		    keyStore.setCertificateEntry(alias, ca);
	    }
	    
	    // Create a TrustManager that trusts the CAs in our KeyStore
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init(keyStore);
	
	    // Null key managers mean no client certificate is offered, and a null random source
	    // selects the default SecureRandom.
	    sslContext.init(null, tmf.getTrustManagers(), null);
	}
	
	public SSLContext getContext() {
		return sslContext;
	}
}
