package org.syviro.findcycles.services;

import java.util.List;

import org.syviro.findcycles.bean.Station;

/**
 * The given stations are changed in place.
 */
public interface StationServiceI
{
	/**
	 * Prend en paramètre la liste totale des stations et les numéros des stations en base, marque ces dernières comme sélectionnées et renvoie la liste totale
	 */
	public List<Station> getStationsSelectionnees(final List<Station> stationstotal, final List<Integer> stationsEnBase);
}
