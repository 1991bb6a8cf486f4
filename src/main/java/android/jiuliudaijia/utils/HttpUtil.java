/*
 * Sends POST requests with the Apache HttpClient. The two overloads build either a URL-encoded
 * form or a multipart body, and both hand the request to execute, which runs it and reads the
 * body. No client or connection is reused between calls. IO and protocol errors reach the caller;
 * a non-2xx status does not throw and its body is returned like any other.
 */
package android.jiuliudaijia.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 与服务器通讯
 */
public class HttpUtil {

	/**
	 * Posts params as a UTF-8 form (application/x-www-form-urlencoded) and returns the response
	 * body as UTF-8 text, whatever the status code. Each call uses its own client, which is shut
	 * down afterwards.
	 */
	public static String postUrl(String url, Map<String, String> params)
			throws ClientProtocolException, IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(post);
	}

	/**
	 * Posts params (UTF-8 text) and files (part name to file path) as multipart/form-data and
	 * returns the response body as postUrl(url, params) does.
	 */
	public static String postUrl(String url, Map<String, String> params, Map<String, String> files)
			throws ClientProtocolException, IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Text parts are declared text/plain with UTF-8 so non-ASCII values keep their
			// characters; binary parts get the builder's default binary content type.
			builder.addTextBody(e.getKey(), e.getValue(), ContentType.create("text/plain", "UTF-8"));
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			// The file is opened only when the entity is written during execute, so a missing path
			// fails there with an IOException, not here.
			builder.addBinaryBody(e.getKey(), new File(e.getValue()));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post);
	}

	private static String execute(HttpPost post) throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			// The body is read completely before the finally block shuts the connection manager
			// down; in the other order the stream would already be closed.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// This runs even when execute or reading throws, so the client made for this one
			// request always releases its connections.
			client.getConnectionManager().shutdown();
		}
	}
}
