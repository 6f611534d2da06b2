package org.callavik.HIPIE.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class HttpUtility {

	//value of the request parameter, or defaultValue when it is absent
	public static String getParameter(HttpServletRequest request, String name, String defaultValue){
		String value = request.getParameter(name);
		if (value == null){
			return defaultValue;
		}
		return value;
	}

	//value of the request parameter, emptyValue when it is given empty, defaultValue when it is absent
	public static String getParameter(HttpServletRequest request, String name, String emptyValue, String defaultValue){
		String value = request.getParameter(name);
		if (value == null){
			return defaultValue;
		}
		if (value.equals("")){
			return emptyValue;
		}
		return value;
	}

	//GET the url (POST when postBody is given) and return the response body, also for an error answer
	public static String processRequest(String url, String postBody, String user, String pwd, Boolean allowInvalidCerts) throws Exception{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (allowInvalidCerts && connection instanceof HttpsURLConnection){
			SSLUtilities.trustAllHttpsCertificates((HttpsURLConnection) connection);
			SSLUtilities.trustAllHostnames((HttpsURLConnection) connection);
		}
		if (user != null && !user.equals("")){
			String creds = Base64.encodeBase64String((user + ":" + pwd).getBytes(StandardCharsets.UTF_8)).trim();
			connection.setRequestProperty("Authorization", "Basic " + creds);
		}
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		if (postBody != null){
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(postBody.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
		if (in == null){
			return "";
		}
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
