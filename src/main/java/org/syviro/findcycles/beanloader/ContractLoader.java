/*
 * Downloads the contract list from the web service and turns each entry's name into a Contract,
 * returned sorted by name.
 */
package org.syviro.findcycles.beanloader;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.services.WSGetterService;
import org.json.JSONArray;
import org.json.JSONException;

public class ContractLoader implements ContractLoaderI
{
	private final String		URL_SERVICE	= System.getProperty("findcycles.url", "https://api.jcdecaux.com/vls/v1");
	private final String		KEY			= "YOUR_API_KEY";

	@Override
	public ArrayList<Contract> getContracts()
	{
		// The TreeMap sorts by name and keeps one contract per name, the last one parsed.
		final Map<String, Contract> mapContract = new TreeMap<String, Contract>();

		final String contracts = WSGetterService.getStringFromWS(URL_SERVICE + "/contracts?apiKey=" + KEY);
		if ((contracts != null) && (contracts.length() > 0))
		{
			try
			{
				final JSONArray listeContractJson = new JSONArray(contracts);
				for (int i = 0; i < listeContractJson.length(); i++)
				{
					final Contract contract = new Contract(listeContractJson.getJSONObject(i).getString("name"));
					mapContract.put(contract.getName(), contract);
				}
			}
			catch (final JSONException e)
			{
				// A parse error ends the loop, but contracts read before it are still returned; an
				// empty or failed response gives an empty list.
				Log.d("ContractLoader=", e.getMessage());
			}
		}
		return new ArrayList<Contract>(mapContract.values());
	}

}
