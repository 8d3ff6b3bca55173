package unnamed;

/**
 * A beacon region registered with the scan service: a proximity UUID, and optionally a major and
 * a minor.
 */
public class MonitoredRegion {

    private final String mId;
    private final String mProximityUuid;
    private final Integer mMajor;
    private final Integer mMinor;

    public MonitoredRegion(String id, String proximityUuid, Integer major, Integer minor) {
        mId = id;
        mProximityUuid = new ProximityUuid(proximityUuid).toString();
        mMajor = major;
        mMinor = minor;
    }

    /**
     * @return true when the sighting is a beacon of this region
     */
    boolean matches(BeaconSighting sighting) {
        return covers(mProximityUuid, mMajor, mMinor, sighting.proximityUuid(), sighting.major(), sighting.minor());
    }

    /**
     * The region rule, the same as DbHelper.getBeaconRegionsMatching's query: the UUID is equal,
     * and the region's major is null, or equal with a null or equal minor.
     */
    public static boolean covers(String uuid, Integer major, Integer minor,
                                 String beaconUuid, Integer beaconMajor, Integer beaconMinor) {
        return uuid.equals(beaconUuid)
                && (major == null || (major.equals(beaconMajor) && (minor == null || minor.equals(beaconMinor))));
    }

    @Override
    public String toString() {
        return String.format("(region %s (uuid %s) (major %s) (minor %s))", mId, mProximityUuid, mMajor, mMinor);
    }
}
