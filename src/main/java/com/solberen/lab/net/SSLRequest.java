/*
 * Performs one HTTPS POST on an AsyncTask. doInBackground sends the body and reads the reply, then
 * onPostExecute stores it and sets the finished flag that SSLConnection polls. SendHttpsPOST
 * builds the task and starts it in one call.
 */
package com.solberen.lab.net;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLRequest extends AsyncTask<String, String, String> {
	
	private static final String CLIENT_AGREEMENT = "TLS";
	private static final String ENCODING = "utf-8";
	
	SSLContext context;
	volatile Boolean isRequestFinished = false;
	String url;
	String responseText = "";
	byte [] bpara;
	
	public SSLRequest(String url, byte[] bpara, SSLContext context)
	{
		this.url = url;
		this.bpara = bpara;
		this.context = context;
		isRequestFinished = false;
	}
	
	/**
	 * Applies the socket factory of the SSLContext built in SSLConnection, so certificate checks
	 * use its trust managers.
	 */
	public void SetSSLContext(HttpsURLConnection httpsConn)
	{
        SSLSocketFactory socketFactory = context.getSocketFactory();
        httpsConn.setSSLSocketFactory(socketFactory);
	}
	
	@Override
	protected String doInBackground(String... strings) {
		// This local shadows the field. It stays "" on any exception, so a failed request finishes
		// with an empty response.
		String responseText = "";
		StringBuffer strBuf = new StringBuffer();
		HttpURLConnection httpUrlConn = null;
		try {
			URL url = new URL(this.url);
			httpUrlConn = (HttpURLConnection) url
					.openConnection();
			if (httpUrlConn instanceof HttpsURLConnection)
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpUrlConn;
				SetSSLContext(httpsConn);
			}
			
			// Redirects are not followed, so a 3xx reply is read as it stands.
			httpUrlConn.setInstanceFollowRedirects(false);
			// setDoOutput must be set before getOutputStream can send the body.
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the byte count of the body, for example "12" for a 12-byte array.
			httpUrlConn.setRequestProperty("Content-Length", Integer.toString(bpara.length));
			httpUrlConn.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			httpUrlConn.connect();
			
			OutputStream outputStream = httpUrlConn.getOutputStream();
			outputStream.write(bpara, 0, bpara.length);
			httpUrlConn.getOutputStream().flush();  
            httpUrlConn.getOutputStream().close();
            
			// 取得输入流，并使用Reader读取; a body is unzipped only when the server sent it gzipped
			InputStream body = httpUrlConn.getInputStream();
			InputStreamReader in = new InputStreamReader("gzip".equalsIgnoreCase(httpUrlConn.getContentEncoding()) ? new GZIPInputStream(body) : body); 
			BufferedReader reader = new BufferedReader(in);
			httpUrlConn.getHeaderField("Location");
			httpUrlConn.getResponseMessage();
			String line = "";
			// readLine strips line endings, so a body with the lines a and b comes back as ab.
			while ((line = reader.readLine()) != null) 
			{
				strBuf.append(line);
			}
			reader.close();
			
			httpUrlConn.getResponseCode();
			
			responseText = strBuf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs once, after a read that succeeded or failed.
			if (httpUrlConn != null) httpUrlConn.disconnect();
		}
		return responseText;
	}
	
    @Override
	protected void onPostExecute(String result) {
		// Runs on the main thread after doInBackground. The result is stored first, and the
		// volatile flag written after it makes the result visible to pollers on other threads.
		responseText = result;
		isRequestFinished = true;
	}

    public Boolean IsRequestFinished()
    {
    	return isRequestFinished;
    }
    
    public String GetResponse()
    {
    	return responseText;
    }
    
    public static SSLRequest SendHttpsPOST(String url, byte[] bpara, SSLContext context)
    {
    	SSLRequest request = new SSLRequest(url, bpara, context);
		// execute must be invoked on the main thread. Since API 11 it uses a serial executor, so
		// several requests run one after another.
		request.execute();
    	return request; 
    }
}
