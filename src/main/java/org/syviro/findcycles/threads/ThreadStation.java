package org.syviro.findcycles.threads;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.syviro.findcycles.PrefsActivity;
import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.beanloader.StationLoader;
import org.syviro.findcycles.beanloader.StationLoaderI;
import org.syviro.findcycles.services.StationService;

/**
 * Thread qui permet de recuperer les stations d'un contrat dans une liste.
 *
 */
public class ThreadStation extends Thread {
	/**
	 * Ce handler permet de signaler que le rendu graphique doit etre effectue.
	 * 
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				prefsActivity.getProgressDialog().dismiss();
				prefsActivity.dessineListView();
			} catch (IllegalArgumentException e) {
			}
		}
	};
	
	private Contract contract;
	private PrefsActivity prefsActivity;
	
	/**
	 * Constructeur.
	 * 
	 * @param prefsActivity Pointeur sur la classe PrefsActivity
	 * @param contract Contrat dont nous voulons recuperer les stations
	 */
	public ThreadStation(final PrefsActivity prefsActivity, final Contract contract) {
		super();
		this.contract = contract;
		this.prefsActivity = prefsActivity;
	}
	
	@Override
	public void run() {
		// Empties the activity's list first, so while loading it never holds another contract's
		// stations.
		prefsActivity.setListeStations(new ArrayList<Station>());
		StationLoaderI stationLoader = new StationLoader(prefsActivity);
		List<Station> listeStations = stationLoader.getStationsByContract(contract);
		listeStations = new StationService().getStationsSelectionnees(listeStations, stationLoader.getStationSelectionnees(contract));
		// The cast needs getStationsSelectionnees to return an ArrayList; any other List type
		// throws ClassCastException.
		prefsActivity.setListeStations((ArrayList<Station>) listeStations);
		this.handler.sendEmptyMessage(0);
	}
}
