/*
 * Declares station access: live data for one contract or one station, and the user's selected
 * stations, which can be listed, added and removed in local storage.
 */
package org.syviro.findcycles.beanloader;

import java.util.List;

import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;

public interface StationLoaderI
{
	public List<Station> getStationsByContract(Contract contrat);

	public Station getStationByContractAndNumero(Contract contrat, int numero);
	
	public List<Integer> getStationSelectionnees(Contract contrat);

	public List<Station> getStationSelectionnees();
	
	public void insertStation(Station station, Contract contrat);
	
	public void deleteStation(Station station, Contract contrat);

}
