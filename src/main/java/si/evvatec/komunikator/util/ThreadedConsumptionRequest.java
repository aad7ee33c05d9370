/*
 * Fetches account usage data as XML from a web service on a background thread, then posts a
 * caller-supplied Runnable back to the thread that built the object. The constructor binds a
 * Handler to the current thread, and start launches the worker. The worker sends an authenticated
 * GET, and parseResult walks the XML, filling an XmlToObjectMapper. The available, used, unit and
 * shortDescription fields collect the children of one Quota element and are reset after it is
 * stored. getResults hands back the mapper once the Runnable runs.
 */
package si.evvatec.komunikator.util;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThreadedConsumptionRequest
{
	private Handler mHandler;
	private Runnable pRunnable;
	private XmlToObjectMapper xtom;
	private String username;
	private String password;
	private String available = "";
	private String used = "";
	private String unit = "";
	private String shortDescription = "";


	public ThreadedConsumptionRequest(final String username, final String password)
	{
		this.username = username;
		this.password = password;
		// new Handler() needs a Looper on the constructing thread, so build this object on such a
		// thread, for example the main thread, or the constructor throws.
		mHandler = new Handler();
		xtom = new XmlToObjectMapper();
	}

	/**
	 * processRequest is a single Thread, and a Thread can be started only once, so a second call
	 * throws IllegalThreadStateException; use a new instance per request.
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

			// The Runnable is posted on both success and failure, so the callback cannot tell them
			// apart. After a failure, the mapper holds only what was parsed before the error.
			if (sendAPIReq(username, password))
			{
				if (pRunnable != null && mHandler != null)
					mHandler.post(pRunnable);
			}
			else
			{
				if (pRunnable != null && mHandler != null)
					mHandler.post(pRunnable);
			}
		}
	};

	private boolean sendAPIReq(String username, String password)
	{
		boolean success = false;
		try
		{
			String urlStr = "https://portal.example/android/monitorinfo/infoxml.ashx";
			URL url = new URL(urlStr);
			String loginPass  = username + ":" + password;
			// Builds the Basic authentication value: "user:pass" in Base64. NO_WRAP keeps any line
			// break out of the header.
			String passBase64 = Base64.encodeToString(loginPass.getBytes(), Base64.NO_WRAP);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setRequestProperty("Authorization", "Basic " + passBase64);
			XmlPullParser parser = Xml.newPullParser();

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			try
			{
				parser.setInput(urlConnection.getInputStream(), null);

				parseResult(parser);
			}
			finally
			{
				urlConnection.disconnect();
			}

			// This is reached only when connecting and reading did not throw. Parse errors are
			// caught inside parseResult, so a partly parsed reply still counts as success.
			success = true;
		}
		catch (Exception e)
		{
			success = false;


		}

		return success;
	}

	private void parseResult(XmlPullParser parser)
	{
		try
		{
			int event = parser.next();
			String text;

			while (event != XmlPullParser.END_DOCUMENT)
			{

				if (event == XmlPullParser.START_TAG)
				{
					if (parser.getName().equals("Poraba"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "Poraba: " + text);
						xtom.setConsumption(text);
					}

					if (parser.getName().equals("Moneta"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "Moneta: " + text);
						xtom.setMoneta(text);
					}

					if (parser.getName().equals("Available"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "Available: " + text);
						available = text;
					}

					if (parser.getName().equals("Unit"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "Unit: " + text);
						unit = text;
					}

					if (parser.getName().equals("Used"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "Used: " + text);
						used = text;
					}

					if (parser.getName().equals("ShortDescription"))
					{
						text = readText(parser);
						Log.i("ThreadedHttpRequest", "ShortDescription: " + text);
						shortDescription = text;
					}

				}

				// A closed Quota element stores the values read so far
				if (event == XmlPullParser.END_TAG && parser.getName().equals("Quota"))
				{
					xtom.addQuota(unit, available, used, shortDescription);
					// The next Quota starts from empty values.
					available = used = unit = shortDescription = "";
				}


				event = parser.next();
			}
			
		}
		catch (XmlPullParserException e)
		{
			Log.e("ThreadedHttpRequest", e.getMessage());
		}
		catch (IOException e)
		{

		}
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		// Returns the element's text and leaves the parser on its end tag. An empty element such
		// as <Unit/> gives "" because next returns END_TAG, not TEXT.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	public XmlToObjectMapper getResults()
	{
		return xtom;
	}

}
