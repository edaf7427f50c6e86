/*
 * Lets the user choose which stations MainActivity shows: a spinner lists the contracts, and a
 * list of check boxes shows the stations of the chosen contract. ThreadContract and ThreadStation
 * are given this activity and run the downloads on their own threads, handing lists back through
 * setListeContract and setListeStations while a progress dialog shows. Choosing another contract
 * starts a station download, and ticking or unticking a station inserts it into or deletes it from
 * the store behind StationLoader at once. The lists, the spinner position and an unfinished
 * download survive recreation through the saved state.
 */
package org.syviro.findcycles;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.beanloader.StationLoader;
import org.syviro.findcycles.beanloader.StationLoaderI;
import org.syviro.findcycles.threads.ThreadContract;
import org.syviro.findcycles.threads.ThreadStation;

public class PrefsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private ProgressDialog progressDialog;

    private Spinner spinnerContract;

    private ArrayList<Contract> listeContract = new ArrayList<>();

    private ArrayList<Station> listeStations = new ArrayList<>();

    /**
     * Stays -1 until a contract has been selected, so in a saved state -1 with downloading set
     * means the contracts never arrived.
     */
    private int lastSpinnerPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        try {
            // gestion du bouton retour dans toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.d("PrefsActivity", e.getMessage());
        }

        // gestion du spinner
        this.spinnerContract = findViewById(R.id.spinnerContracts);
        spinnerContract.setOnItemSelectedListener(this);

        // On first start, downloadDataStations does nothing while listeContract is still empty. A
        // contract download that the recreation cut starts again the same way.
        if (savedInstanceState == null || savedInstanceState.getBoolean("downloading") && savedInstanceState.getInt("lastSpinnerPosition") == -1) {
            // && binds tighter than ||, so a saved state takes this branch only when it was
            // downloading before any contract was selected.
            downloadDataContract();
            downloadDataStations();
        } else {
            listeContract = (ArrayList<Contract>) savedInstanceState.getSerializable("listeContract");
            listeStations = (ArrayList<Station>) savedInstanceState.getSerializable("listeStations");
            lastSpinnerPosition = savedInstanceState.getInt("lastSpinnerPosition");

            // The spinner gets back its restored position, and onItemSelected then sees the same
            // position and starts no new download.
            dessineSpinner();
            dessineListView();
            // A station download that the recreation cut starts again for the restored contract.
            if (savedInstanceState.getBoolean("downloading")) downloadDataStations();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstancestate) {
        super.onSaveInstanceState(savedInstancestate);
        savedInstancestate.putSerializable("listeContract", listeContract);
        savedInstancestate.putSerializable("listeStations", listeStations);
        savedInstancestate.putInt("lastSpinnerPosition", lastSpinnerPosition);
        // The dialog shows while a thread downloads.
        savedInstancestate.putBoolean("downloading", progressDialog != null && progressDialog.isShowing());
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with the activity's window. A thread still running then dismisses it
        // again, which does nothing.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    // alimentation du spinner
    public void dessineSpinner() {
        //remplissage du spinner
        List<String> listeStringContract = new ArrayList<>();
        // Names go in listeContract's order, so a spinner position is also an index into
        // listeContract for the station download and the check-box handler.
        for (Contract contract : listeContract) listeStringContract.add(contract.getName());
        // si plus de contract on ajoute une valeur par défaut
        if (listeStringContract.size() == 0)
            listeStringContract.add(getString(R.string.message_no_network));
        final ArrayAdapter<String> adapterContract = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listeStringContract);
        spinnerContract.setAdapter(adapterContract);

        // With lastSpinnerPosition at -1 nothing is set here, so the first selection the spinner
        // reports differs from it and downloads that contract's stations.
        if (lastSpinnerPosition != -1) spinnerContract.setSelection(lastSpinnerPosition);

    }

    // alimentation de la listview
    public void dessineListView() {
        // Custom list adapter
        MyCustomAdapter adapterStation = new MyCustomAdapter(PrefsActivity.this, R.layout.pref_station, listeStations);
        // Android
        ListView listViewStations = findViewById(R.id.listViewStations);
        listViewStations.setAdapter(adapterStation);
    }

    // on click du spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A report for the position already recorded, as after setSelection on restore, starts no
        // download.
        if (lastSpinnerPosition != position) downloadDataStations();
        lastSpinnerPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // retour dans la toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item finishes the activity, which returns to MainActivity's onActivityResult.
        finish();
        return true;
    }

    // Classe gérant l'adapteur de la Listview
    private class MyCustomAdapter extends ArrayAdapter<Station> {

        private List<Station> stationList = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId, List<Station> stationList) {
            super(context, textViewResourceId, stationList);
            // Copies the stations, so later replacement of listeStations does not change this
            // adapter.
            this.stationList.addAll(stationList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.pref_station, null);

                holder = new ViewHolder();
                holder.selected = convertView.findViewById(R.id.checkBoxStation);
                convertView.setTag(holder);

                holder.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        Station station = (Station) cb.getTag();
                        // The flag is set on the Station object held in the list, so a redraw of
                        // this row keeps the tick.
                        station.setSelectionnee(cb.isChecked());
                        StationLoaderI stationLoader = new StationLoader(view.getContext());

                        // The contract comes from the spinner's current position, the contract
                        // whose stations this list shows.
                        if (station.isSelectionnee()) stationLoader.insertStation(station, listeContract.get(spinnerContract.getSelectedItemPosition()));
                        // si on clique à nouveau on supprimmer la station de la base de données
                        else stationLoader.deleteStation(station, listeContract.get(spinnerContract.getSelectedItemPosition()));
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each bind resets text, tick and tag, since a recycled row still holds the previous
            // station.
            Station station = stationList.get(position);
            holder.selected.setText("(" + station.getNumber() + ") " + station.getName());
            holder.selected.setChecked(station.isSelectionnee());
            holder.selected.setTag(station);

            return convertView;
        }

        private class ViewHolder {
            CheckBox selected;
        }

    }

    // récupère les données des contrats
    public void downloadDataContract() {
        // Indeterminate and not cancelable, so the user waits until the thread finishes.
        progressDialog = ProgressDialog.show(this, getString(R.string.message_download_title), getString(R.string.message_download_text), true, false);

        ThreadContract threadContract = new ThreadContract(this);
        threadContract.start();
    }

    // récupère les données des stations du contrat sélectionné
    public void downloadDataStations() {
        // With no contracts there is nothing to ask for; on first start the contract thread has
        // not filled the list yet when this runs.
        if (listeContract.size() > 0) {
            progressDialog = ProgressDialog.show(this, getString(R.string.message_download_title), getString(R.string.message_download_text), true, false);

            // The selected spinner position indexes listeContract, matching the order
            // dessineSpinner used.
            ThreadStation threadStation = new ThreadStation(this, listeContract.get(spinnerContract.getSelectedItemPosition()));
            threadStation.start();
        }
    }

    // getter and setter pour les runnables
    public void setListeContract(ArrayList<Contract> listeContract) {
        this.listeContract = listeContract;
    }

    public void setListeStations(ArrayList<Station> listeStations) {
        this.listeStations = listeStations;
    }

    /**
     * Returns the dialog shown by the latest download, or null before any.
     */
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }
}
