/*
 * Classifies a Wi-Fi network as OPEN, WPA2 or OTHERS, either from a scan result's capabilities
 * string or from a saved configuration's key-management bits. Both methods start from OTHERS and
 * change it only on a known match.
 */
package com.zenrinex.madv.connection;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import uikit.component.Util;

public class WiFiConnectSecurities {
    /**
     * Capabilities are compared by exact string equality, so any extra or reordered flag, e.g.
     * "[WPA2-PSK-CCMP][ESS]" without "[WPS]", yields OTHERS.
     */
    private static final String Camera_WiFi_OPEN_Capabilities="[WPS][ESS]";
    private static final String Camera_WiFi_WPA2_Capabilities="[WPA2-PSK-CCMP][WPS][ESS]";

    public static WiFiConnectSecurities.ENUM_SECURITIES_TYPE  getScanResultSecurity(ScanResult scanResult)
    {
        WiFiConnectSecurities.ENUM_SECURITIES_TYPE securityType = ENUM_SECURITIES_TYPE.OTHERS;

        String capabilities = scanResult.capabilities;
        // Capabilities that fail this emptiness check keep the OTHERS default.
        if(Util.isNotEmpty(capabilities)){
            if(capabilities.equals(Camera_WiFi_OPEN_Capabilities))
                securityType=ENUM_SECURITIES_TYPE.OPEN;
            else if(capabilities.equals(Camera_WiFi_WPA2_Capabilities))
                securityType=ENUM_SECURITIES_TYPE.WPA2;
        }
        return securityType;
    }

    public static WiFiConnectSecurities.ENUM_SECURITIES_TYPE  getWifiConfigurationSecurity(WifiConfiguration config)
    {
        WiFiConnectSecurities.ENUM_SECURITIES_TYPE securityType = ENUM_SECURITIES_TYPE.OTHERS;

        // NONE is tested first, so a configuration with both NONE and WPA_PSK set reports OPEN.
        if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)==true)
            securityType = ENUM_SECURITIES_TYPE.OPEN;
        else if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)==true)
            securityType = ENUM_SECURITIES_TYPE.WPA2;

        return securityType;
    }
    public static enum ENUM_SECURITIES_TYPE{
        /**
         * value() returns these codes: 0, 1 and 2.
         */
        OPEN(0),WPA2(1),OTHERS(2);

        private int value=0;
        private ENUM_SECURITIES_TYPE(int nValue)
        {
            this.value=nValue;
        }
        public int value() {
            return this.value;
        }
    }

}
