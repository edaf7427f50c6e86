/*
 * Shows the stations the user has selected, each with its count of cycles and free parking places,
 * and redraws them from fresh downloads. A download runs in MyAsyncClass: doInBackground reads the
 * selected stations through StationLoader and fetches each one again by contract and number, then
 * onPostExecute puts the result in listeStations and rebuilds the list through MyCustomAdapter. A
 * download starts on first launch, on the refresh button, after the preferences screen changes the
 * selection, and after a recreation that cut one short. Tapping any part of a row opens a dialog
 * with that station's details.
 */
package org.syviro.findcycles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.beanloader.StationLoader;
import org.syviro.findcycles.beanloader.StationLoaderI;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Formats each station's last update with the day before the month.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);

    private ArrayList<Station> listeStations = new ArrayList<>();

    /**
     * Starts as a task that never runs, so onSaveInstanceState and onDestroy can query it before
     * any download. downloadData replaces it each time because an AsyncTask can execute only once.
     */
    private MyAsyncClass task = new MyAsyncClass();

    /**
     * Stays 0 in this code, and setBackgroundResource(0) removes a view's background, which clears
     * the red a recycled row kept from a closed station.
     */
    private int backgroundColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // gestion du bouton refresh
        findViewById(R.id.buttonRefresh).setOnClickListener(this);

        // on lit la couleur du fond de la listview (valeur non conservée)
        Drawable background = findViewById(R.id.listViewStations).getBackground();
        if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).getColor();
        }

        // téléchargement au premier démarrage de l'appli
        // It starts again on recreation when the recreation cut it.
        if (savedInstanceState == null || savedInstanceState.getBoolean("downloading")) downloadData();
        else {
            // Restores the list saved by onSaveInstanceState and shows it without a new download.
            listeStations = (ArrayList<Station>) savedInstanceState.getSerializable("listeStations");
            dessinerView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstancestate) {
        super.onSaveInstanceState(savedInstancestate);
        // The downloading flag is computed before the cancel that follows, because once cancel
        // runs isCancelled is true and a running download would look cancelled by the user.
        // Example: a download still running at rotation saves true and onCreate starts a new one,
        // while one the user cancelled from the dialog saves false.
        savedInstancestate.putSerializable("listeStations", listeStations);
        // A download that the cancel below cuts, and that the user didn't cancel, starts again on
        // recreation.
        savedInstancestate.putBoolean("downloading", task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled());

        // gestion de l'arrêt du thread
        task.cancel(true);
    }

    @Override
    protected void onDestroy() {
        // The dialog of a download still running goes with the activity's window.
        if (task.progressDialog != null) task.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about:
                Intent intentAbout = new Intent(this, AboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.action_settings:
                Intent intentPrefs = new Intent(this, PrefsActivity.class);
                intentPrefs.putExtra("test", "test");
                // The request code is not checked: onActivityResult compares the stored selection
                // with the list shown, however the preferences screen closed.
                startActivityForResult(intentPrefs, 0);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean reload = false;
        // Reloads only when the selection stored through StationLoader differs from the stations
        // shown, matching on name, contract name and number. Example: 3 stored and 3 shown with
        // one swapped for another, so the inner loop never finds it and reload becomes true. With
        // 4 stored and 3 shown the sizes differ and it reloads without comparing.
        ArrayList<Station> listeStationEnBase = new StationLoader(this).getStationSelectionnees();

        if (listeStationEnBase.size() == listeStations.size()) {
            for (Station stationEnBase : listeStationEnBase) {
                boolean trouve = false;
                for (Station station : listeStations) {
                    if (station.getName().equals(stationEnBase.getName()) && station.getContract().getName().equals(stationEnBase.getContract().getName()) && station.getNumber() == stationEnBase.getNumber()) {
                        trouve = true;
                        break;
                    }
                }
                if (!trouve) {
                    reload = true;
                    break;
                }
            }
        } else reload = true;

        if (reload) downloadData();
    }

    @Override
    public void onClick(View view) {
        // In this code the refresh button is the one view registered with the activity as
        // listener.
        downloadData();
    }

    /**
     * Builds a new adapter over the current listeStations, so it must run after listeStations is
     * replaced for the new stations to appear.
     */
    private void dessinerView() {
        // Custom list adapter
        MyCustomAdapter adapterStation = new MyCustomAdapter(MainActivity.this, R.layout.main_station, listeStations);
        // Android
        ListView listViewStations = findViewById(R.id.listViewStations);
        listViewStations.setAdapter(adapterStation);
        listViewStations.requestLayout();
    }

    /**
     * setContext must come before execute, because onPreExecute builds its dialog from the context
     * and doInBackground reads through the loader created there.
     */
    private void downloadData() {
        task = new MyAsyncClass();
        task.setContext(this);
        task.execute();
    }

    /**
     * onPreExecute, onPostExecute and onCancelled run on the UI thread and doInBackground on a
     * worker thread; the running flag and the cancel state link the dialog to the loop.
     */
    class MyAsyncClass extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private Context context;
        private StationLoaderI stationLoader;
        /**
         * Cleared by a dialog cancel, onPostExecute or onCancelled; the loop in doInBackground
         * stops once it is false.
         */
        private boolean running = false;
        // Filled by doInBackground and shown by onPostExecute, so the list shown never changes
        // under its adapter.
        private ArrayList<Station> listeStationsTelechargees = new ArrayList<>();

        public void setContext(Context context) {
            this.context = context;
            this.stationLoader = new StationLoader(context);
        }

        @Override
        protected void onPreExecute() {
            running = true;
            // The dialog is cancelable so the user can stop a download, which the listener set
            // below handles.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgress(0);
            progressDialog.setTitle(R.string.message_download_title);
            progressDialog.setMessage(getString(R.string.message_download_text));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.show();

            // Cancelling the dialog requests cancellation without interrupting the thread.
            // onPostExecute is then skipped and onCancelled runs instead. Clearing running stops
            // the loop after the current station.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    running = false;
                    cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The count of stored stations sets the bar's maximum, so progress reaches it when
            // each one has been fetched.
            List<Station> listeStationsEnBase = stationLoader.getStationSelectionnees();
            progressDialog.setMax(listeStationsEnBase.size());

            int count = 0;
            for (Station stationEnBase : listeStationsEnBase) {
                // ajoute des stations à afficher
                listeStationsTelechargees.add(stationLoader.getStationByContractAndNumero(stationEnBase.getContract(), stationEnBase.getNumber()));
                progressDialog.setProgress(++count);
                // The check follows the add, so the station fetched while running is cleared is
                // still kept. An empty selection skips the loop and shows an empty list.
                if (!running) break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Not reached after a cancel, which keeps the list shown. It closes the dialog and
            // redraws from the downloaded list.
            if (progressDialog != null) {
                //clôture du téléchargement
                progressDialog.dismiss();
                running = false;
                listeStations = listeStationsTelechargees;
                dessinerView();
            }
        }

        @Override
        protected void onCancelled() {
            // After a cancel the downloaded stations are dropped and listeStations keeps what it
            // showed. A cancel from the dialog has already closed it; one from onSaveInstanceState
            // leaves it for onDestroy to dismiss.
            if (progressDialog != null) {
                running = false;
            }
        }
    }

    // Classe gérant l'adapteur de la Listview
    private class MyCustomAdapter extends ArrayAdapter<Station> implements View.OnClickListener {

        /**
         * Holds its own copy of the constructor's list, so getView reads stations that a later
         * replacement of listeStations does not reach.
         */
        private List<Station> stationList = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId, List<Station> stationList) {
            super(context, textViewResourceId, stationList);
            this.stationList.addAll(stationList);
        }

        @Override
        public void onClick(View view) {
            // getView tags every child view of a row with its station, so a tap on any part of the
            // row gives that station.
            Station station = (Station) view.getTag();

            // gestion de la dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());

            // Création du body du message
            String message = station.getAdresse()+"\n";
            // The body lists the address, open or closed, the bonus and card lines when they
            // apply, then the cycle and parking counts, one per line.
            if (station.isOpen()) message += view.getContext().getString(R.string.message_station_open);
            else message += view.getContext().getString(R.string.message_station_close);
            if (station.isStationBonus()) message += "\n"+view.getContext().getString(R.string.message_station_bonus);
            if (station.isStationCB()) message += "\n"+view.getContext().getString(R.string.message_station_banking);
            message += "\n"+ view.getContext().getString(R.string.message_cycle) +" : "+station.getVelos();
            message += "\n"+ view.getContext().getString(R.string.message_parking) +" : "+station.getPlaces();

            dialogBuilder.setMessage(message).setTitle(station.getContract().getName()+" - "+station.getName())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog detailDialog = dialogBuilder.create();
            detailDialog.show();
        }

        /**
         * Keeps a row's child views so a recycled row is filled without searching its layout
         * again.
         */
        private class ViewHolder {
            TextView textViewNomStation;
            ImageView imageViewVelo;
            TextView textViewNbVelo;
            ImageView imageViewParking;
            TextView textViewNbParking;
            TextView textViewDate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row gets its holder and listeners once; a recycled row reuses both, and only
            // the text, colours and tags below change.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.main_station, null);

                holder = new ViewHolder();
                holder.textViewNomStation = convertView.findViewById(R.id.textViewNomStation);
                holder.imageViewVelo = convertView.findViewById(R.id.imageViewVelo);
                holder.textViewNbVelo = convertView.findViewById(R.id.textViewNbVelo);
                holder.imageViewParking = convertView.findViewById(R.id.imageViewParking);
                holder.textViewNbParking = convertView.findViewById(R.id.textViewNbParking);
                holder.textViewDate = convertView.findViewById(R.id.textViewDate);
                convertView.setTag(holder);

                holder.textViewNomStation.setOnClickListener(this);
                holder.imageViewVelo.setOnClickListener(this);
                holder.textViewNbVelo.setOnClickListener(this);
                holder.imageViewParking.setOnClickListener(this);
                holder.textViewNbParking.setOnClickListener(this);
                holder.textViewDate.setOnClickListener(this);
            } else holder = (ViewHolder) convertView.getTag();

            // A position past the end of the copied list returns the row without filling it.
            if (position < stationList.size()) {
                Station station = stationList.get(position);
                holder.textViewNomStation.setText(station.getContract().getName() + " (" + station.getNumber() + ") " + station.getName());
                holder.textViewNbVelo.setText(" " + station.getVelos() + " ");
                holder.textViewNbParking.setText(" " + station.getPlaces() + " ");
                holder.textViewDate.setText("- " + sdf.format(station.getLastUpdate()));

                // Gestion des couleurs pour les stations fermées
                if (!station.isOpen()) {
                    // Both branches set each child's background, since a recycled row keeps the
                    // colour of the station it showed last.
                    holder.textViewNomStation.setBackgroundResource(R.color.red);
                    holder.imageViewVelo.setBackgroundResource(R.color.red);
                    holder.textViewNbVelo.setBackgroundResource(R.color.red);
                    holder.imageViewParking.setBackgroundResource(R.color.red);
                    holder.textViewNbParking.setBackgroundResource(R.color.red);
                    holder.textViewDate.setBackgroundResource(R.color.red);
                } else {
                    holder.textViewNomStation.setBackgroundResource(backgroundColor);
                    holder.imageViewVelo.setBackgroundResource(backgroundColor);
                    holder.textViewNbVelo.setBackgroundResource(backgroundColor);
                    holder.imageViewParking.setBackgroundResource(backgroundColor);
                    holder.textViewNbParking.setBackgroundResource(backgroundColor);
                    holder.textViewDate.setBackgroundResource(backgroundColor);
                }

                // données pour la Dialog
                holder.textViewNomStation.setTag(station);
                // Tags are reset on each bind, so a tap on a recycled row shows the station now in
                // it rather than the one it was made for.
                holder.imageViewVelo.setTag(station);
                holder.textViewNbVelo.setTag(station);
                holder.imageViewParking.setTag(station);
                holder.textViewNbParking.setTag(station);
                holder.textViewDate.setTag(station);
            }

            return convertView;
        }

    }
}
