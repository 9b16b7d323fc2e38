/*
 * Finds a MAC address string for the device and provides an MD5 helper. getMacAddress first looks
 * for an eth0 interface. If that yields nothing, it falls back to the Wi-Fi address chosen by API
 * level: WifiManager before Android 6.0, the wlan0 sysfs file on 6.x, and the wlan0
 * NetworkInterface from 7.0 on. The result is never null, and "" means nothing was found. md5Hex
 * gives the lowercase hex MD5 of a string's UTF-8 bytes.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.norlavex.coupon.CouponApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

public class DeviceMac {
    public static String getMacAddress(){
        String macSerial = null;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // NetworkInterface.getHardwareAddress is available from API 9, the Gingerbread level.
            if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                NetworkInterface nete = null;
                ArrayList<NetworkInterface> localNete = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface networkInterface : localNete) {
                    nete = networkInterface;
                    String nameEteher = nete.getName();
                    // Only eth0 counts, and the loop does not stop at it, so if several interfaces
                    // were named eth0 the last one would decide.
                    if(!nameEteher.equalsIgnoreCase("eth0")) {
                        continue;
                    }
                    byte[] a_mac = nete.getHardwareAddress();
                    if (a_mac == null) {
                        // An empty string here sends control to the Wi-Fi fallback below.
                        macSerial = "";
                    }else{
                        StringBuilder buf = new StringBuilder();
                        for (byte b : a_mac) {
                            // %02X prints a Byte as its unsigned two-digit value, so bytes 0x00,
                            // 0x1A, 0xA3 give "00:1A:A3:", and the trailing colon is then removed.
                            buf.append(String.format("%02X:", b));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        macSerial = buf.toString();
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String message = "";

        if (TextUtils.isEmpty(macSerial)) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < Build.VERSION_CODES.M) {
                try {
                    WifiManager wifiManager = (WifiManager)
                            CouponApp.instance
                                    .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    macSerial = wifiInfo.getMacAddress();
                    if (TextUtils.isEmpty(macSerial)) {
                        macSerial = "";
                    }
                }catch (Throwable ex) {
                    ex.printStackTrace();
                    macSerial = "";
                }
                // The platform reports this fixed value when the real address is withheld, so it
                // is treated as no address.
                if(macSerial.equals("02:00:00:00:00:00")){
                    macSerial = "";
                }
            }else if (Build.VERSION_CODES.M <= sdkVersion && sdkVersion < Build.VERSION_CODES.N) {
                try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
                    // readLine returns null for an empty file; the check after the branches turns
                    // that into "".
                    macSerial = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    macSerial = "";
                }
            }else {
                NetworkInterface nete = null;
                macSerial = "";
                try {
                    ArrayList<NetworkInterface> localNete = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : localNete) {
                        nete = networkInterface;
                        String nameEteher = nete.getName();
                        if(!nameEteher.equalsIgnoreCase("wlan0")) {
                            continue;
                        }
                        byte[] a_mac = nete.getHardwareAddress();
                        // Unlike the eth0 loop, a wlan0 interface without a hardware address stops
                        // the search at once.
                        if (a_mac == null) {
                            macSerial = "";
                            break;
                        }else{
                            StringBuilder buf = new StringBuilder();
                            for (byte b : a_mac) {
                                buf.append(String.format("%02X:", b));
                            }
                            if (buf.length() > 0) {
                                buf.deleteCharAt(buf.length() - 1);
                            }
                            macSerial = buf.toString();
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Turns a null from any branch into "", so callers never receive null.
            if (TextUtils.isEmpty(macSerial)) {
                macSerial = "";
            }

            message = "using wifi mac";
        }else {
            message = "using wired mac";
        }


        Log.i("Utils", message);
        return macSerial;
    }

    /**
     * Any failure, including null text, yields "". Bytes below 0x10 get a leading zero because
     * Integer.toHexString omits it (0x0f becomes "0f"), so a success is always 32 characters.
     */
    public static String md5Hex(String text) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            byte[] md5hash = md.digest(text.getBytes("UTF-8"));
            StringBuilder hash = new StringBuilder(md5hash.length * 2);
            for (byte bt : md5hash) {
                if ((bt & 0xFF) < 0x10) {
                    hash.append("0");
                }
                hash.append(Integer.toHexString(bt & 0xFF));
            }
            return hash.toString();
        } catch (Exception e) {}
        return "";
    }
}
