package unnamed;

import java.util.Locale;

/**
 * A beacon's proximity UUID in canonical form: lower case, 8-4-4-4-12, whether it was given with
 * or without dashes. A text that is not 32 hex digits once the dashes are gone is only trimmed and
 * lower-cased.
 */
public class ProximityUuid {

    private final String mNormalized;

    /**
     * @param uuid a UUID with or without dashes
     */
    public ProximityUuid(String uuid) {
        String hex = uuid.trim().replace("-", "").toLowerCase(Locale.US);
        if (hex.matches("[0-9a-f]{32}")) {
            mNormalized = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        } else {
            mNormalized = uuid.trim().toLowerCase(Locale.US);
        }
    }

    /**
     * @return the canonical form
     */
    @Override
    public String toString() {
        return mNormalized;
    }
}
