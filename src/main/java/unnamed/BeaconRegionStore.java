package unnamed;

import com.elderex.sdk.ElderexBeaconManager;

/**
 * The beacon manager's store of regions; ElderexBeaconManager only builds and returns it.
 */
public class BeaconRegionStore {

    private final ElderexBeaconManager mManager;

    public BeaconRegionStore(ElderexBeaconManager manager) {
        mManager = manager;
    }
}
