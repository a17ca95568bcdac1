package pt.torvelio.timeclockingspro.classes;

import android.util.Base64;

/**
 * Base64 for the stored password and the templates exchanged with the backend.
 */
public class CBase64 {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decode(String szData) {
        return new String(decodeByte(szData));
    }

    public static byte[] decodeByte(String szData) {
        return Base64.decode(szData, Base64.DEFAULT);
    }
}
