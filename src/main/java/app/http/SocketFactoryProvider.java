package app.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Loads a trust store and keystore and builds an SSLSocketFactory from them.
 * Here, the keystore is only used for private information (keymanager).
 * The trust managers are combined to trust any SSL certificate that any of the combined
 * stores trust.  
 */
public class SocketFactoryProvider {

	private SSLContext sslContext = null;
	private SSLSocketFactory socketFactory = null;
	private KeyStore keyStore = null;
	private KeyStore trustStore = null;
	private KeyManagerFactory keyManagerFactory = null;	
	
	
	/** Constructor: fill with the stores from files. 
	 * Loading the Stores is done in <code>loadStores(params)</code>.
	 * @param trustStorePath is the path to the store used for enforcing trust. 
	 *   If null or empty, only the default trust of the Java runtime is used.
	 * @param trustStorePassword is the password for trustStorePath.
	 * @param keyStorePath is the path to the keystore; null or empty means no key manager is used.
	 * @param keyStorePassword is the password for keyStorePath.
	 * @param debug - when true turns on SSL console messages. This can be very verbose.
	 */
	public SocketFactoryProvider( String trustStorePath, String trustStorePassword, String keyStorePath, 
			String keyStorePassword, boolean debug
			) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException  {
		loadStores(trustStorePath, trustStorePassword, keyStorePath, keyStorePassword, debug);
	}
	
	/** Constructor: fill just from the trust store, not from any keystore file. */
	public SocketFactoryProvider( String trustStorePath, String trustStorePassword, boolean debug
			) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException  {
		loadStores(trustStorePath, trustStorePassword, null, null, debug);
	}
	
	/** Constructor for use without a trust store or keystore - uses the ones installed with Java runtime. 
	 * Passes debug to turn on SSL console messages.
	 * @throws KeyManagementException, NoSuchAlgorithmException upon setting up the SSL Context.*/
	public SocketFactoryProvider(boolean debug) throws KeyManagementException, NoSuchAlgorithmException {
		// The debug property is JVM-wide, so it affects all SSL use in the process, not just this
		// factory.
		if (debug) System.setProperty("javax.net.debug","SSL");
		initContext();
	}


	/** Initialize the ssl context.
	 *  Uses the key managers if a keystore was loaded, and a trust manager combining
	 *  the default trust with the trust store, if any.
	 * @throws KeyManagementException, NoSuchAlgorithmException */
	private void initContext() throws KeyManagementException, NoSuchAlgorithmException {
		sslContext = SSLContext.getInstance("TLS");
		
		// Without a loaded keystore this stays null, and no client certificate is offered.
		KeyManager keyManagers[] = null;
		if (keyManagerFactory != null){
			keyManagers = keyManagerFactory.getKeyManagers();
		}
		
		// A null trustStore is passed as a one-element array holding null, and a factory
		// initialised with null also uses the runtime's default trust.
		TrustManager[] trustManagers = new TrustManager[] { new CompositeTrustManager(trustStore) };
		// A null random source lets the context use its default.
		sslContext.init(keyManagers, trustManagers, null);
		
		socketFactory = sslContext.getSocketFactory();
	}
	

	/** Loading the stores used, called from a constructor.
	 * @throws IOException, KeyStoreException,KeyManagementException,NoSuchAlgorithmException,UnrecoverableKeyException, CertificateException */
	private void loadStores(String trustStorePath, String  trustStorePassword, 
			String keyStorePath, String  keyStorePassword, boolean debug
			) throws IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

		if (debug) System.setProperty("javax.net.debug","SSL");
		
		// Translate the keystore and truststore strings into a keyStore
		if ( trustStorePath != null && trustStorePath.length()>0 ) {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			System.out.println("Type of truststore: "+ trustStore.getType());
			FileInputStream instream = new FileInputStream(trustStorePath);
			// A non-empty path needs a non-null password, since toCharArray() is called on it.
			try {
				trustStore.load(instream, trustStorePassword.toCharArray());
			} finally {
				instream.close();
			}
		}
		if ( keyStorePath != null && keyStorePath.length()>0 ) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			System.out.println("Type of keystore: "+ keyStore.getType());
			FileInputStream instream = new FileInputStream(keyStorePath);
			try {
				keyStore.load(instream, keyStorePassword.toCharArray());
			} finally {
				instream.close();
			}

			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The keys are recovered with the store password, so each key must share it.
			keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
		}
		// This runs last so that the context sees the stores just loaded.
		initContext();
	}
	
	/** The SSLSocketFactory for making Https connections using the certificates.*/
	public SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}

	/** Uses one or more trust stores, plus the default trust, as one TrustManager. */
   static class CompositeTrustManager implements X509TrustManager {
       ArrayList<X509TrustManager> trustManagers = new ArrayList <X509TrustManager>();
       
       /** Combine the array of stores into one trust manager, along with the
        * one doing the standard trust enforcement as per
        * <code> TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());</code>. */
       CompositeTrustManager(KeyStore ...keyStores) {
    	   	ArrayList<TrustManagerFactory> factories = new ArrayList <TrustManagerFactory>();
    	    try {
    	    	// The runtime's default trust is added first, so it sits at index 0 of the list.
    	    	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	        tmf.init((KeyStore)null);
    	        factories.add(tmf);
    	        if (keyStores != null) {
    	    	      for ( KeyStore k : keyStores) {
    	    	    	  tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    	    	      tmf.init(k);
	    	    	      factories.add(tmf);
	    	    	  }
    	          }
    	    } catch (Exception e) {
	    	 	// Failures become unchecked because the constructor declares no checked
	    	 	// exceptions.
	    	 	throw new RuntimeException(e);
	    	 }
    	    
           // Only X509 managers are kept; any other kind a factory returns is dropped.
           for( TrustManagerFactory tmf1 : factories)
               for( TrustManager tm : tmf1.getTrustManagers() )
                   if( tm instanceof X509TrustManager )
                       this.trustManagers.add( (X509TrustManager)tm );

           if( trustManagers.size()==0 )
               throw new RuntimeException("Couldn't find any X509TrustManagers");
       }

       // Just use the first one in the list
       @Override
       public void checkClientTrusted( X509Certificate[] chain, String authType) throws CertificateException {
           // Client chains are checked by the first manager alone, which is the runtime default.
           trustManagers.get(0).checkClientTrusted( chain,authType);
       }

       // consult the list and accept if any of them do
       @Override
       public void checkServerTrusted( X509Certificate[] chain, String authType)throws CertificateException {
           System.out.println("Checking that server's certificate is trusted");
           // The chain is accepted by the first manager that does not throw; earlier rejections
           // are discarded.
           for( X509TrustManager tm : trustManagers ) {
               try         {
                   tm.checkServerTrusted( chain,authType);
                   System.out.println("Server's certificate is OK");
                   return;
               }
                catch( CertificateException e )
               {
                   // try the next trust manager
               }
           }
           System.out.println("Server's certificate rejected");
           // This is thrown only after every manager rejected the chain, and it carries no message
           // or cause.
           throw new CertificateException();
       }

       // Add any of the certificates from each trust manager to the accepted list
       @Override
       public X509Certificate[] getAcceptedIssuers() {
          ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
           // The issuers of all managers are concatenated, so the same certificate may appear more
           // than once.
           for( X509TrustManager tm : trustManagers )
               list.addAll( Arrays.asList(tm.getAcceptedIssuers()) );

           return list.toArray(new X509Certificate[list.size()]);
       }
   }  // end class CompositeTrustManager
}   // end class SocketFactoryProvider
