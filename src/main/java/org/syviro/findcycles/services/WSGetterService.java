/*
 * Fetches the body of a URL over HTTPS and returns it as one string, or an empty string if the URL
 * is malformed or reading fails, in which case the error is only logged.
 */
package org.syviro.findcycles.services;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WSGetterService
{
	public static String getStringFromWS(final String urlWs)
	{
		String string = "";
		HttpsURLConnection urlConnection = null;
		try
		{
			// The URL must be https, because any other connection cannot be cast to
			// HttpsURLConnection and that error is not caught.
			final URL url = new URL(urlWs);
			// Ouverture de la connection
			urlConnection = (HttpsURLConnection) url.openConnection();

			// Lecture du retour, décodé en une seule fois pour ne pas couper les caractères multi-octets
			final InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[128];
			int bufferLength;
			while ((bufferLength = is.read(buffer)) != -1)
			{
				out.write(buffer, 0, bufferLength);
			}
			// Decodes all the bytes with the platform's default charset.
			string = out.toString();
		}
		catch (final MalformedURLException e)
		{
			if (e.getMessage() != null)
			{
				Log.d("WSGetterService", e.getMessage());
			}
			else
			{
				Log.d("WSGetterService", "null");
			}
		}
		catch (final IOException e)
		{
			if (e.getMessage() != null)
			{
				Log.d("WSGetterService", e.getMessage());
			}
			else
			{
				Log.d("WSGetterService", "null");
			}
		}
		finally
		{
			// Null when URL parsing or opening failed before a connection existed.
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return string;
	}

}
