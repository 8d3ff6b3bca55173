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
        return mProximityUuid.equals(sighting.proximityUuid())
                && (mMajor == null || (mMajor.equals(sighting.major()) && (mMinor == null || mMinor.equals(sighting.minor()))));
    }

    @Override
    public String toString() {
        return String.format("(region %s (uuid %s) (major %s) (minor %s))", mId, mProximityUuid, mMajor, mMinor);
    }
}
