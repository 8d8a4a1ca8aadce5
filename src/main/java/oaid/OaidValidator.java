package oaid;

/**
 * Tells an OAID the ROM returns when the user limited ad tracking (only zeros and dashes) from a real one.
 */
public final class OaidValidator {

    private OaidValidator() {
    }

    public static boolean isInvalid(String oaid) {
        if (oaid == null) {
            return true;
        }
        for (int i = 0; i < oaid.length(); i++) {
            char c = oaid.charAt(i);
            if (c != '0' && c != '-') {
                return false;
            }
        }
        return true;
    }
}
