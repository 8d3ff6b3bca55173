package unnamed;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * An iBeacon read from a Bluetooth LE advertisement: Apple's manufacturer data (company 0x004C)
 * holding 0x02 0x15, the proximity UUID (16 bytes), the major and minor (2 bytes each, big
 * endian) and the measured power at one metre (1 signed byte).
 */
public class BeaconSighting {

    static final int APPLE_COMPANY_ID = 0x004C;

    private final String mProximityUuid;
    private final int mMajor;
    private final int mMinor;
    private final double mDistance;

    BeaconSighting(String proximityUuid, int major, int minor, double distance) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
        mDistance = distance;
    }

    /**
     * @return the iBeacon of the scan result, or null when it advertises none
     */
    static BeaconSighting fromScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            uuid.append(String.format("%02x", data[i] & 0xff));
        }
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        int measuredPower = data[22];
        // Log-distance path loss with an exponent of 2: the measured power is the RSSI at 1 m.
        double distance = result.getRssi() == 0 ? -1 : Math.pow(10, (measuredPower - result.getRssi()) / 20.0);
        return new BeaconSighting(new ProximityUuid(uuid.toString()).toString(), major, minor, distance);
    }

    public String proximityUuid() {
        return mProximityUuid;
    }

    public Integer major() {
        return mMajor;
    }

    public Integer minor() {
        return mMinor;
    }

    /** Estimated distance in metres, negative when unknown */
    public double distance() {
        return mDistance;
    }

    /**
     * @return 1 immediate (under 0.5 m), 2 near (under 3 m), 3 far, 0 unknown
     */
    public int proximityType() {
        if (mDistance < 0) {
            return 0;
        }
        return mDistance < 0.5 ? 1 : mDistance < 3.0 ? 2 : 3;
    }
}
