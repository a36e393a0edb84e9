/*
 * Queues JSON-RPC events in a private app file, one per line, and on publish posts them one by one
 * to the host, rewriting the file with the events not accepted. All file and network work runs on
 * one shared single-thread executor, so appends and publishes run in call order and never overlap.
 */
package com.branevio.branevio;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker
{
	static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final String mName;
	private final String mHost;
	private int mId;

	public Tracker(Context context, String name, String host)
	{
		mContext = context;
		mName = name;
		mHost = host;
	}

	public void addEvent(String method, String params)
	{
		// Params go in raw as the array contents; the newline keeps one event per line for
		// publish. Ids count from 1 for each instance, so the third call gives id 3.
		String event = "{\"method\":\"" + method + "\",\"params\":[" + params + "],\"id\":" + (++mId) + "}\n";

		// Appending keeps earlier unsent events.
		sExecutor.execute(() -> write(event, Context.MODE_APPEND));
	}

	public void publish()
	{
		sExecutor.execute(() -> {
			// A missing file throws here and is only printed, so nothing is sent.
			try (Scanner scanner = new Scanner(mContext.openFileInput(mName)))
			{
				String rest = "";

				// Oldest first; a failure keeps that event and those after it.
				while (scanner.hasNextLine())
				{
					String event = scanner.nextLine();

					// Once one event has failed, the short-circuit skips send for the rest: for A,
					// B, C with B failing, rest is "B\nC\n" and C is never sent.
					if (!rest.isEmpty() || !send(event))
					{
						rest += event + "\n";
					}
				}
				// This replaces the file; an empty rest leaves it empty.
				write(rest, Context.MODE_PRIVATE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
	}

	private void write(String events, int mode)
	{
		try (OutputStream os = mContext.openFileOutput(mName, mode))
		{
			os.write(events.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean send(String event)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(mHost).openConnection();

			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.getOutputStream().write(event.getBytes());

			// Success means the first reply line is JSON whose "error" is null or absent; any
			// exception gives false and keeps the event.
			return new JSONObject(new Scanner(connection.getInputStream()).nextLine()).isNull("error");
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
