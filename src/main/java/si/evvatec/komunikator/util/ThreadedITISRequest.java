/*
 * Looks up a display name for a phone number by posting a directory site's search form on a
 * background thread and reading the returned HTML. start runs the worker once; it calls
 * getNameFromNumber, then posts the caller's Runnable through the Handler created on the
 * constructing thread. getNameFromNumber leaves searchResult set either to a capitalised name or
 * to null. getResults just reads that field, so it is meant to be called from the posted Runnable.
 */
package si.evvatec.komunikator.util;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import si.evvatec.org.apache.http.HttpEntity;
import si.evvatec.org.apache.http.HttpRequest;
import si.evvatec.org.apache.http.HttpResponse;
import si.evvatec.org.apache.http.client.methods.HttpPost;
import si.evvatec.org.apache.http.entity.mime.HttpMultipartMode;
import si.evvatec.org.apache.http.entity.mime.MultipartEntity;
import si.evvatec.org.apache.http.entity.mime.content.StringBody;
import si.evvatec.org.apache.http.impl.client.DefaultHttpClient;
import si.evvatec.org.apache.http.impl.client.DefaultRedirectStrategy;
import si.evvatec.org.apache.http.protocol.HttpContext;

public class ThreadedITISRequest
{
	private String phoneNumber;
	private String searchResult;
	private Handler mHandler;
	private Runnable pRunnable;

	public ThreadedITISRequest(String number)
	{
		phoneNumber = number;
		mHandler = new Handler();
	}

	/**
	 * Like any Thread, processRequest can be started only once, so each lookup needs a new
	 * instance.
	 */
	public void start(Runnable newRun)
	{
		pRunnable = newRun;
		processRequest.start();

	}

	private Thread processRequest = new Thread()
	{
		public void run()
		{
			getNameFromNumber(phoneNumber);
			if (pRunnable != null && mHandler != null)
				mHandler.post(pRunnable);
		}
	};

	private void getNameFromNumber(String num)
	{
		try

		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The base strategy does not follow a 301 or 302 answer to a POST. This override
			// treats any 301 or 302 as a redirect, so the client goes on to the page the search
			// sends it to.
			httpclient.setRedirectStrategy(new DefaultRedirectStrategy()
			{
				@Override
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
				{
					boolean isRedirect = false;
					try
					{
						isRedirect = super.isRedirected(request, response, context);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Also follow 301/302 responses to POST requests
					if (!isRedirect)
					{
						int responseCode = response.getStatusLine().getStatusCode();
						if (responseCode == 301 || responseCode == 302)
						{
							return true;
						}
					}
					return isRedirect;
				}
			});

			HttpPost httppost = new HttpPost("https://www.itis.si/Page_SearchResults.aspx");

			// this is used as a Delimiter/Boundary in Content-Type
			String boundary = "----WebKitFormBoundarycWajvVx9LIopGd5p";

			// The boundary is a fixed string. The parts below reproduce the page's own search
			// form, including fixed __VIEWSTATE and __EVENTVALIDATION values, with the number as
			// the search text.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);

			entity.addPart("__VIEWSTATE", new StringBody(
					"/wEPBSQ4NTdmZTczZi05N2M0LTQxOTUtODI1Ni1hOTRiYTUyYzU5YzYYAQUlY3RsMDAkbG9naW5TZWFyY2hSaWJib24kbXZUYWJDb250ZW50cw8PZGZku9A3wVIe6GICy8CWFvjs8nNwvrc="));
			entity.addPart("__EVENTVALIDATION", new StringBody(
					"/wEWNwLhttS7CwL/+IBXAqnm4MYLAsCvku8EAuet4Y4DAr3dxqYJAse80+ICAp7UyKYJArras4oOAuyeiowKApre1P8IApftjO4MAtCNhEAClrH6nwcCsqGNhgUCi7qSmwsCop/F6QUCgIyQvwUCzqr2+wMC4KiKjAEChtCvhg4Cscu5hAoCkKquhwgCkO2G3gMC7fDzuQYC0OnI1Q0C5877owgCxbvG+QcCp42+uQsCnZP7vQMC+JTZxwQC3PiOsgcCy/mUuwkC0fKVGwKgnNucDAL91cmEBgKgucHdDwLezPbtAQLwkbHeBwKujYCLDgKD0MiyBgLzscLCBgLCk+KcCQK+qZDgAQLivN6ZDwLo/f3OCALGhvf7DgK31Z6yAQKpqNO8CAL01/3hDAKE98e2AgKvoY5AAvWkzKcIAuK1z44BApasobgGQQL7oUyHQznPIEAwVnXH6vzLGzs="));
			entity.addPart("ctl00$loginSearchRibbon$tbSearchPhoneBookWhoOrWhat", new StringBody(num));
			entity.addPart("ctl00$loginSearchRibbon$btnSearchPhoneBook", new StringBody("Najdi"));
			entity.addPart("ctl00$CPH_bodyMain$SearchResults1$hfdSearchType", new StringBody("1"));
			entity.addPart("ctl00$CPH_bodyMain$SearchResults1$ResultsPager1$currentOffset", new StringBody("0"));
			entity.addPart("hiddenInputToUpdateATBuffer_CommonToolkitScripts", new StringBody("0"));

			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);

			HttpEntity resEntity = response.getEntity();

			BufferedReader rd = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
			String line = "";
			String result = "";
			while ((line = rd.readLine()) != null)
			{
				result = result + line + "\n";
			}

			rd.close();
			httpclient.getConnectionManager().shutdown();

			// More than one match is ambiguous
			if (result.indexOf("\"phone\"") != result.lastIndexOf("\"phone\""))
			{
				searchResult = null;
				return;
			}

			// A second "gsm" occurrence means several mobile results, so no name is returned.
			if (result.indexOf("\"gsm\"") != result.lastIndexOf("\"gsm\""))
			{
				searchResult = null;
				return;
			}

			// One fixed-line and one mobile result together are also ambiguous. Only a single link
			// of a single kind yields a name.
			if (result.indexOf("\"phone\"") != -1 && result.indexOf("\"gsm\"") != -1)
			{
				searchResult = null;
				return;
			}

			// The name is the last path segment of the result link
			if (result.indexOf("\"phone\"") != -1)
			{
				// Cuts from the "phone" marker to the first "?", then keeps what follows the last
				// "/". For example, "phone" href="/x/first-last?q=1" gives "first-last". If no "?"
				// follows, substring throws and the catch sets null.
				result = result.substring(result.indexOf("\"phone\""));
				result = result.substring(0, result.indexOf("?"));

				result = result.substring(result.lastIndexOf("/") + 1);

			}
			else if (result.indexOf("\"gsm\"") != -1)
			{
				result = result.substring(result.indexOf("\"gsm\""));
				result = result.substring(0, result.indexOf("?"));

				result = result.substring(result.lastIndexOf("/") + 1);

			}

			// Hyphens become spaces and every word is capitalised, so "first-last" ends as "First
			// Last". An empty word, as from "a--b", makes substring(0, 1) throw and the result
			// null.
			result = result.replaceAll("-", " ");
			result = result.toLowerCase();

			String output = "";

			for (String split : result.split(" "))
			{
				String str = split.substring(0, 1).toUpperCase() + split.substring(1);

				output += str + " ";
			}

			searchResult = output.trim();
		}
		catch (Exception e)
		{
			// Any failure, whether network, HTTP or string handling, leaves searchResult null,
			// which callers see as no name found.
			searchResult = null;
		}
	}

	public String getResults()
	{
		return searchResult;
	}
}
