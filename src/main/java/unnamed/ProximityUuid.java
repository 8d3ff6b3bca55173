package unnamed;

/**
 * A beacon's proximity UUID in canonical form; the same as UuidNormalizer.
 */
public class ProximityUuid extends UuidNormalizer {

    /**
     * @param uuid a UUID with or without dashes
     */
    public ProximityUuid(String uuid) {
        super(uuid);
    }
}
