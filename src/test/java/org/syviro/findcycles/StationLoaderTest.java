/*
 * Robolectric tests of StationLoader's two sources, the selection stored in the app's database and
 * the station data read from the web service, and of how StationService ticks downloaded stations
 * against the stored numbers.
 */
package org.syviro.findcycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.beanloader.StationLoader;
import org.syviro.findcycles.services.StationService;

@RunWith(RobolectricTestRunner.class)
public class StationLoaderTest {

    private final StationLoader loader = new StationLoader(RuntimeEnvironment.getApplication());

    private final Contract lyon = new Contract("Lyon");

    private final Contract bruxelles = new Contract("Bruxelles");

    @Test
    public void theStoredSelection() {
        // Number 2010 exists in two contracts and both rows are kept, so a stored station is told
        // apart by contract and number together.
        loader.insertStation(new Station(2010, "FLAGEY", bruxelles, true), bruxelles);
        loader.insertStation(new Station(2010, "CONFLUENCE", lyon, true), lyon);
        loader.insertStation(new Station(1001, "TERREAUX", lyon, true), lyon);
        loader.insertStation(new Station(2010, "CONFLUENCE", lyon, true), lyon);
        // One row a station, ordered by contract then name.
        assertEquals("Bruxelles-FLAGEY-2010, Lyon-CONFLUENCE-2010, Lyon-TERREAUX-1001", Downloads.keys(loader.getStationSelectionnees()));
        // The per-contract form gives numbers only, in the order of the stations' names:
        // CONFLUENCE's 2010 before TERREAUX's 1001.
        assertEquals(List.of(2010, 1001), loader.getStationSelectionnees(lyon));

        // A delete with the right number but a different name leaves the row, so the delete
        // matches the name as well.
        loader.deleteStation(new Station(1001, "OTHER NAME", lyon, false), lyon);
        assertEquals(List.of(2010, 1001), loader.getStationSelectionnees(lyon));
        loader.deleteStation(new Station(1001, "TERREAUX", lyon, false), lyon);
        assertEquals(List.of(2010), loader.getStationSelectionnees(lyon));
    }

    @Test
    public void stationsReadFromTheWebService() {
        List<Station> stations = loader.getStationsByContract(lyon);
        // Names are cut after their first hyphen, kept whole without one, and sorted.
        assertEquals("Lyon-BELLECOUR-7024, Lyon-CONFLUENCE-2010, Lyon-TERREAUX-1001", Downloads.keys(stations));
        assertEquals("GARE CENTRALE - NORD", loader.getStationByContractAndNumero(bruxelles, 42).getName());
        // BELLECOUR's last update is expected at 0 ms and CONFLUENCE's at 1700000000000 ms, the
        // instant MainActivityTest formats.
        assertEquals(0L, stations.get(0).getLastUpdate().getTime());
        assertEquals(1700000000000L, stations.get(1).getLastUpdate().getTime());
        assertTrue(stations.get(1).isOpen() && stations.get(1).isStationBonus() && stations.get(1).isStationCB());
        assertFalse(stations.get(2).isOpen() || stations.get(2).isStationBonus());

        // A number the service does not know gives a default Station, with number 0 and an empty
        // name, not null.
        Station unknown = loader.getStationByContractAndNumero(lyon, 9);
        assertEquals(0, unknown.getNumber());
        assertEquals("", unknown.getName());
        // An unknown contract is expected to give an empty list, not an exception.
        assertTrue(loader.getStationsByContract(new Contract("Nowhere")).isEmpty());
    }

    @Test
    public void stationServiceTicksByNumberOnly() {
        List<Station> stations = List.of(new Station(2010, "CONFLUENCE", lyon, false), new Station(2010, "FLAGEY", bruxelles, false),
                new Station(1001, "TERREAUX", lyon, true), new Station(7024, "BELLECOUR", lyon, false));

        // Matching is by number alone: FLAGEY of Bruxelles is ticked by 2010 as well, and
        // TERREAUX, already ticked, stays ticked although 1001 is not in the list, so the call
        // does not clear a flag.
        new StationService().getStationsSelectionnees(stations, List.of(2010));

        assertTrue(stations.get(0).isSelectionnee() && stations.get(1).isSelectionnee() && stations.get(2).isSelectionnee());
        assertFalse(stations.get(3).isSelectionnee());
    }
}
