package org.syviro.findcycles.beanloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.database.DAOBase;
import org.syviro.findcycles.services.WSGetterService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationLoader extends DAOBase implements StationLoaderI
{
	private final String	URL_SERVICE	= System.getProperty("findcycles.url", "https://api.jcdecaux.com/vls/v1");
	private final String	KEY			= "YOUR_API_KEY";

	public StationLoader(final Context context)
	{
		super(context);
	}

	@Override
	public ArrayList<Station> getStationsByContract(final Contract contract)
	{
		// Keyed by the trimmed name and then the number, so two stations with the same name both
		// stay. The result is sorted by name; the NUL sorts a name before any longer one.
		final Map<String, Station> mapStations = new TreeMap<String, Station>();
		
		// getStringFromWS returns an empty string on failure. The JSONArray parse then throws, and
		// the result is an empty list.
		final String stationsString = WSGetterService.getStringFromWS(URL_SERVICE + "/stations?apiKey=" + KEY + "&contract=" + contract.getName());
		try
		{
			final JSONArray listeStationsJson = new JSONArray(stationsString);
			for (int i = 0; i < listeStationsJson.length(); i++)
			{
				boolean open = false;
				if ("OPEN".equals(listeStationsJson.getJSONObject(i).getString("status")))
				{
					open = true;
				}
				// If last_update is missing or not numeric, the value stays 0, which gives the
				// epoch date.
				Long lastUpdate = 0L;
				try
				{
					lastUpdate = listeStationsJson.getJSONObject(i).getLong("last_update");
				}
				catch (final JSONException e)
				{
				}
				// Only the text after the first hyphen is kept, trimmed, so "12 - GARE" becomes
				// "GARE". A name without a hyphen is kept whole, because -1 + 1 = 0.
				final Station station = new Station(listeStationsJson.getJSONObject(i).getInt("number"),
						listeStationsJson.getJSONObject(i).getString("name").substring(listeStationsJson.getJSONObject(i).getString("name").indexOf("-") + 1).trim(),
						listeStationsJson.getJSONObject(i).getString("address"),
						contract,
						open,
						listeStationsJson.getJSONObject(i).getInt("available_bike_stands"),
						listeStationsJson.getJSONObject(i).getInt("available_bikes"),
						new Date(lastUpdate),
						listeStationsJson.getJSONObject(i).getBoolean("bonus"),
						listeStationsJson.getJSONObject(i).getBoolean("banking"));
				// A JSON error ends the loop, but the stations already added are still returned.
				mapStations.put(station.getName() + "\u0000" + station.getNumber(), station);
			}
		}
		catch (final JSONException e)
		{
			Log.d("StationLoader=", e.getMessage());
		}
		return new ArrayList<Station>(mapStations.values());
	}

	@Override
	public Station getStationByContractAndNumero(final Contract contract, final int numero)
	{
		// Never null. If parsing fails, a default Station with number 0, an empty name and the
		// given contract is returned.
		Station station = new Station(0, "", contract, false);
		final String stationsString = WSGetterService.getStringFromWS(URL_SERVICE + "/stations/" + numero + "?apiKey=" + KEY + "&contract=" + contract.getName());
		try
		{
			final JSONObject stationsJson = new JSONObject(stationsString);
			boolean open = false;
			if ("OPEN".equals(stationsJson.getString("status")))
			{
				open = true;
			}
			Long lastUpdate = 0L;
			try
			{
				lastUpdate = stationsJson.getLong("last_update");
			}
			catch (final JSONException e)
			{
			}
			station = new Station(stationsJson.getInt("number"),
					stationsJson.getString("name").substring(stationsJson.getString("name").indexOf("-") + 1).trim(),
					stationsJson.getString("address"),
					contract,
					open,
					stationsJson.getInt("available_bike_stands"),
					stationsJson.getInt("available_bikes"),
					new Date(lastUpdate),
					stationsJson.getBoolean("bonus"),
					stationsJson.getBoolean("banking"));
		}
		catch (final JSONException e)
		{
			Log.d("StationLoader=", e.getMessage());
		}
		return station;
	}

	@Override
	public List<Integer> getStationSelectionnees(final Contract contract)
	{
		final List<Integer> listeStations = new ArrayList<Integer>();

		open();

		// Only the numbers are returned. The Station is built just to read them.
		final Cursor cursor = mDb.query("STATION", new String[] { "NUMERO", "NAME", "CONTRACT" }, "CONTRACT=?", new String[] { contract.getName() }, null, null, "NAME", null);

		while (cursor.moveToNext())
		{
			final Station station = new Station(cursor.getInt(cursor.getColumnIndex("NUMERO")), 
												cursor.getString(cursor.getColumnIndex("NAME")),
												new Contract(cursor.getString(cursor.getColumnIndex("CONTRACT"))),
												true);
			listeStations.add(station.getNumber());
		}

		cursor.close();
		close();

		return listeStations;
	}

	@Override
	public ArrayList<Station> getStationSelectionnees()
	{
		final Map<String, Station> mapStations = new TreeMap<String, Station>();

		open();

		final Cursor cursor = mDb.query("STATION", new String[] { "NUMERO", "NAME", "CONTRACT" }, null, null, null, null, "NAME", null);

		while (cursor.moveToNext())
		{
			final Station station = new Station(cursor.getInt(cursor.getColumnIndex("NUMERO")), 
												cursor.getString(cursor.getColumnIndex("NAME")),
												new Contract(cursor.getString(cursor.getColumnIndex("CONTRACT"))),
												true);
			// The key combines contract, name and number, so equal names stay separate. The order
			// follows this key.
			mapStations.put(station.getContract().getName() + "-" +station.getName() + "\u0000" + station.getNumber(), station);
		}

		cursor.close();
		close();

		return new ArrayList<Station>(mapStations.values());
	}

	@Override
	public void insertStation(final Station station, final Contract contract)
	{
		open();

		// Inserting only when no row matches number, name and contract prevents duplicates of the
		// same station.
		final Cursor cursor = mDb.query("STATION", new String[] { "NUMERO", "NAME" }, "NUMERO=? AND NAME=? AND CONTRACT=?", new String[] { String.valueOf(station.getNumber()), station.getName(), contract.getName() }, null, null, null);

		if (cursor.getCount() == 0)
		{
			final ContentValues values = new ContentValues();
			values.put("NUMERO", station.getNumber());
			values.put("NAME", station.getName());
			values.put("CONTRACT", contract.getName());

			mDb.insert("STATION", null, values);
		}

		cursor.close();
		close();
	}

	@Override
	public void deleteStation(final Station station, final Contract contract)
	{
		open();
		// The stored name must match exactly, or no row is deleted.
		mDb.delete("STATION", "NUMERO=? AND NAME=? AND CONTRACT=?", new String[] { String.valueOf(station.getNumber()), station.getName(), contract.getName() });
		close();
	}

}
