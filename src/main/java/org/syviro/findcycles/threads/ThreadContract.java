package org.syviro.findcycles.threads;

import android.os.Handler;
import android.os.Message;

import org.syviro.findcycles.PrefsActivity;
import org.syviro.findcycles.beanloader.ContractLoader;

/**
 * Thread qui permet de recuperer la liste des contrats.
 *
 */
public class ThreadContract extends Thread {
	private PrefsActivity prefsActivity;
	/**
	 * Ce handler permet de signaler que le rendu graphique doit etre effectue.
	 * 
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			prefsActivity.getProgressDialog().dismiss();
			prefsActivity.dessineSpinner();
		}
	};
	
	/**
	 * Constructeur.
	 * 
	 * @param prefsActivity pointeur sur la classe PrefsActivity
	 */
	public ThreadContract(final PrefsActivity prefsActivity) {
		super();
		this.prefsActivity = prefsActivity;
	}

	@Override
	public void run() {
		prefsActivity.setListeContract(new ContractLoader().getContracts());
		// Sent only after the list is stored, so dessineSpinner sees it.
		handler.sendEmptyMessage(0);
	}
}
