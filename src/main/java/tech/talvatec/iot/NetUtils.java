package tech.talvatec.iot;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi helpers for GlWifiModule.
 */
public class NetUtils {
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    // Wi-Fi is on and joined to a network.
    public static boolean isWifiConnected(WifiManager wifiManager) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1;
    }

    // The SSID without its quotes, or null when the system hides it.
    public static String getSsidString(WifiInfo wifiInfo) {
        return wifiInfo == null ? null : getSsidString(wifiInfo.getSSID());
    }

    public static String getSsidString(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }

    // 5 GHz channels lie between 4900 and 5900 MHz.
    public static boolean is5G(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }
}
