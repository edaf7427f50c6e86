/*
 * Marks as selected every station whose number appears in the stored numbers, changing and
 * returning the same list. Flags that are already true stay true.
 */
package org.syviro.findcycles.services;

import java.util.List;

import org.syviro.findcycles.bean.Station;

public class StationService implements StationServiceI
{

	@Override
	public List<Station> getStationsSelectionnees(final List<Station> stationsTotal, final List<Integer> stationsEnBase)
	{
		for (final Station station : stationsTotal)
		{
			if (stationsEnBase.contains(station.getNumber()))
			{
				station.setSelectionnee(true);
			}
		}
		return stationsTotal;
	}

}
