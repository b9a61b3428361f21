/*
 * Runs HTTPS POST requests whose trust rests on two certificates supplied to InitSSLContext.
 * SendRequest starts an asynchronous SSLRequest and returns an id. Callers poll that id with
 * IsRequestFinished, read the reply with GetResponse and release it with CloseConnection. A
 * request stays in the map until CloseConnection drops it.
 */
package com.solberen.lab.net;

import android.util.Log;

import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnection extends KBaseMgr {
	
	static SSLConnection _instance;
	
	SSLContext context;
	
	Map<Long, SSLRequest> requestDictionary = new HashMap<Long, SSLRequest>();
	
	public static SSLConnection getInstance() {
		if(_instance==null)
			_instance = new SSLConnection();
		return _instance;
	}
	
	private SSLConnection()
	{
		
	}
	
	/**
	 * Both streams must hold X.509 certificates, which are stored as the trusted entries "ca" and
	 * "caexpire", so a server chain ending at either one passes. mInited is set only when every
	 * step succeeds; on an exception the stack trace is printed and context keeps its earlier
	 * value.
	 */
	public void InitSSLContext(InputStream ca, InputStream caexpire)
	{
		try
		{
			Utils.LogI("InitSSLContext");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Generate certificate object
			Certificate caCert = cf.generateCertificate(ca);
			Certificate caExpire = cf.generateCertificate(caexpire);
			// Create a Keystore containing our trusted CAs
	        String keyStoreType = KeyStore.getDefaultType();
	        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	        // Loading with null parameters creates an empty in-memory keystore before the entries
	        // are added.
	        keyStore.load(null, null);
	        keyStore.setCertificateEntry("ca", caCert);
	        keyStore.setCertificateEntry("caexpire", caExpire);
	        // Create a TrustManager that trusts the CAs in our KeyStore
	        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	        tmf.init(keyStore);
	        context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(),
                    null);
			mInited = true;
		}catch (Exception e) 
        {
            e.printStackTrace();
        }
	}
	
	public long SendRequest(String url, byte[] bpara)
	{
		bpara.toString();
		
		SSLRequest request = SSLRequest.SendHttpsPOST(url, bpara, context);

		// The id is the request object's hashCode widened to long, the same value the method
		// returns.
		requestDictionary.put((long) request.hashCode(), request);
		return request.hashCode();
	}
	
	public boolean IsRequestFinished(long requestId)
	{
		// containsKey autoboxes the id to Long, which matches the keys stored by SendRequest.
		if (requestDictionary.containsKey(requestId)) 
		{
			SSLRequest request = requestDictionary.get(requestId);
			return request.IsRequestFinished();
		}
		else
		{
			Log.w("SSLConnection", "Error : No Such Request !!!" + Long.toString(requestId));
			// An unknown id reports finished, so a polling loop ends instead of waiting forever.
			return true;
		}
	}
	
	public String GetResponse(long requestId)
	{
		if (requestDictionary.containsKey(requestId)) 
		{
			SSLRequest request = requestDictionary.get(requestId);
			// Reads the field directly, which stays "" until the task's onPostExecute stores the
			// result.
			return request.responseText;
		}
		else
		{
			Log.w("SSLConnection", "Error : No Such Request !!!" + Long.toString(requestId));
			return "";
		}
	}
	
	public void CloseConnection(long requestId)
	{
		if (requestDictionary.containsKey(requestId)) 
		{
			// Removing only drops the map entry; a request still in progress keeps running.
			requestDictionary.remove(requestId);
		}
		else
		{
			Log.w("SSLConnection", "Error : No Such Request !!!" + Long.toString(requestId));
		}
	}
	
}
