/*
 * Parses lists of call recordings from two server formats into Recording objects kept in response
 * order. Both factories reject a non-zero retcode with ServerApiException. The FCC1 format passes
 * date, duration and URL through as strings. The FCC2 format scales numbers by 1000, adds ".mp3"
 * to a non-empty URL and carries a deleted flag. The private constructor leaves the factories as
 * the only way to build one.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.JSONUtils;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recordings {

	private final ArrayList<Recording> mRecordings = new ArrayList<Recording>();

	private Recordings() {}

	public static Recordings createFromFCC1JsonObject(JSONObject jsonObject) throws Exception {
		int retCode = jsonObject.getInt("retcode");
		if (retCode != 0) {
			throw new ServerApiException(retCode, jsonObject);
		}

		final Recordings recordings = new Recordings();
		// A missing "recordings" array throws, and so does a null entry, because getJSONObject
		// rejects JSON null.
		final JSONArray jsonRecArray = jsonObject.getJSONArray("recordings");

		for (int i = 0; i < jsonRecArray.length(); ++i) {
			final JSONObject jsonRecording = jsonRecArray.getJSONObject(i);
			final String date = JSONUtils.getString(jsonRecording, "date");
			final String duration = JSONUtils.getString(jsonRecording, "duration");
			final String url = JSONUtils.getString(jsonRecording, "URL");
			recordings.mRecordings.add(new Recording(date, duration, url));
		}
		return recordings;
	}

	public static Recordings createFromFCC2JsonObject(JSONObject jsonObject) throws Exception {
		int retCode = jsonObject.getInt("retcode");
		if (retCode != 0) {
			throw new ServerApiException(retCode, jsonObject);
		}

		final Recordings recordings = new Recordings();

		// A missing or null "conferences" gives an empty list instead of an error.
		if (jsonObject.has("conferences") && !jsonObject.isNull("conferences")) {
			JSONArray conferencesJSONArray = jsonObject.getJSONArray("conferences");
			JSONObject confJSONObject;

			for (int i = 0; i < conferencesJSONArray.length(); ++i) {
				confJSONObject = conferencesJSONArray.getJSONObject(i);
				// Missing values become 0, and values are scaled by 1000, for example 90 becomes
				// 90000.
				final long date = JSONUtils.getLong(confJSONObject, "start_date_utc", 0L) * 1000L;
				final long duration = JSONUtils.getLong(confJSONObject, "audio_recording_duration", 0L) * 1000L;
				String url = JSONUtils.getString(confJSONObject, "recording_url");
				final boolean isDeleted = JSONUtils.getBoolean(confJSONObject, "deleted", false);
				if (!TextUtils.isEmpty(url)) {
					// Surrounding spaces are trimmed before the suffix is added, and a null or
					// empty URL is kept unchanged.
					url = url.trim() + ".mp3";
				}
				recordings.mRecordings.add(new Recording(date, duration, url, isDeleted));
			}
		}

		return recordings;
	}

	/**
	 * Returns the live internal list.
	 */
	public List<Recording> getRecordings() {
		return mRecordings;
	}

}
