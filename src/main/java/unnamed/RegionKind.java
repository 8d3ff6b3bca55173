package unnamed;

/**
 * Kind of region a log item is about.
 */
public enum RegionKind {
    beacon,
    geofence
}
