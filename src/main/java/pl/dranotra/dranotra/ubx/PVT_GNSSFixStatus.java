/*
 * Decodes a fix-type byte and a flags byte, as passed in by the PVT message parser, into a
 * fix-type string, a fix-OK boolean and an RTK level. All three are computed once in the
 * constructor and only read afterwards through the getters.
 */
package pl.dranotra.dranotra.ubx;

public class PVT_GNSSFixStatus {
    private final static String TAG = PVT_GNSSFixStatus.class.getSimpleName();
    public static final String _NO_FIX = "no-fix";
    public static final String _DEAD_RECK = "dead-reckoning";
    public static final String _2D_FIX = "2d-fix";
    public static final String _3D_FIX = "3d-fix";
    public static final String _GNSS_DEAD_RECK = "gnss+dead-reckoning";
    public static final String _TIME_ONLY_FIX = "time-only-fix";

    private final static byte GNSS_FIX_OK_POS = 0;
    public final static int NO_RTK = 0;
    public final static int RTK_FLOAT = 1;
    public final static int RTK_FIXED = 2;
    private final static byte GNSS_CARR_SOLN_POS = 6;

    private String fixType = _NO_FIX;
    private boolean gnssFixOK = false;
    private int rtkStatus = NO_RTK;



    /**
     * Fix-type values 0 to 5 map to the string constants, and any other value, including a
     * negative byte, leaves the no-fix default. Example: fixType 3 with flags 0x81 (byte -127)
     * gives 3d-fix, gnssFixOK true and RTK_FIXED.
     */
    public PVT_GNSSFixStatus(byte fixType, byte flags) {
        switch(fixType) {
            case 0:
                this.fixType = _NO_FIX;
                break;
            case 1:
                this.fixType = _DEAD_RECK;
                break;
            case 2:
                this.fixType = _2D_FIX;
                break;
            case 3:
                this.fixType = _3D_FIX;
                break;
            case 4:
                this.fixType = _GNSS_DEAD_RECK;
                break;
            case 5:
                this.fixType = _TIME_ONLY_FIX;
                break;
            default:
                // keep no-fix value
                break;
        }

        if ((flags & 0x1) == 1) {
            gnssFixOK = true;
        }
        // The byte is sign-extended before the shift, so the mask is needed to keep only bits 6
        // and 7; -127 shifts to -2 and masks to 2. A value of 3 falls to the default and stays
        // NO_RTK.
        int rtkFlag = (flags >> 6) & 0x3;
        switch(rtkFlag) {
            case 0:
                rtkStatus = NO_RTK;
                break;
            case 1:
                rtkStatus = RTK_FLOAT;
                break;
            case 2:
                rtkStatus = RTK_FIXED;
                break;
            default:
                break;
        }
    }

    public int getRtkStatus() { return rtkStatus; }
    public boolean isGnssFixOK() { return gnssFixOK; }
    public String getFixType() {
        return fixType;
    }
}
