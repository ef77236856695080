/*
 * Answers connectivity questions from the Android system services: whether Wi-Fi or mobile data is
 * up, which radio generation the active network uses, and which operator issued the SIM. init
 * registers NetworkChangeReceiver for connectivity broadcasts and keeps the context, and uninit
 * unregisters it. On each broadcast with a usable connection, the receiver asks AdNetworkHandler
 * to send its after-login ad request if ad data is ready. Every query catches its exceptions and
 * returns an unknown code instead of throwing.
 */
package com.tencent.singlegame.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.singlegame.adsdk.logic.AdNetworkHandler;

public class NetworkManager {
    /**
     * These codes come from getCurrentNetworkCode. The operator codes below come from
     * getNetworkOperatorType and reuse some of the same numbers, so a value only has meaning once
     * you know which method returned it.
     */
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    /**
     * Returned for no connection or an unrecognized network.
     */
    private static final int TYPE_UNKONW = -1;

    public static final int TYPE_CHINA_MOBILE = 1;
    public static final int TYPE_CHINA_UNICOM = 2;
    public static final int TYPE_CHINA_TELECOM = 3;
    public static final int TYPE_CHINA_TIETONG = 4;
    /**
     * The unknown code for getNetworkOperatorType, kept apart from TYPE_UNKONW (-1), which the
     * network-type methods return.
     */
    public static final int TYPE_UNKNOW = 5;
    private static final String MCC_CHINA = "460";

    private static NetworkChangeReceiver sNetworkChangeReceiver;


    private static Object LOCK_NETLSTENER = new Object();

    private static Context sContext;


    public static void init(final Context context) {
        try {

            sNetworkChangeReceiver = new NetworkChangeReceiver(context);
            IntentFilter upIntentFilter = new IntentFilter(
                    "android.net.conn.CONNECTIVITY_CHANGE");
            // If registration throws, sContext is left unset, because the assignment comes after
            // it.
            context.registerReceiver(sNetworkChangeReceiver, upIntentFilter);
            sContext = context;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void uninit(final Context context) {
        try {
            // Throws when the receiver was never registered with this context, for example if init
            // failed; the error is only printed.
            context.unregisterReceiver(sNetworkChangeReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Wi-Fi is checked before mobile data, and each counts only when it is both available and
     * connected. A missing NetworkInfo or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifi = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
                return true;
            }
            NetworkInfo gprs = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (gprs != null && gprs.isAvailable() && gprs.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static int getCurrentNetworkCode(final Context context) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // The active network is fetched first but only used after isNetworkAvailable confirms
            // that Wi-Fi or mobile data is connected.
            if (!isNetworkAvailable(context)) {
                return TYPE_UNKONW;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    // For mobile connections the telephony radio type decides the generation; for
                    // example, an HSPA radio gives TYPE_3G (3).
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    int network = telephonyManager.getNetworkType();
                    return decodeMobileNetworkType(network);
                default:
                    return TYPE_UNKONW;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return TYPE_UNKONW;
        }
    }

    /**
     * Groups radio types by generation: the first five listed map to TYPE_2G, the next nine to
     * TYPE_3G, LTE to TYPE_4G, and any other value to TYPE_UNKONW (-1).
     */
    private static int decodeMobileNetworkType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            default:
                return TYPE_UNKONW;
        }
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        private Context mContext;
        public NetworkChangeReceiver(final Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent
                    .getAction())) {

                // The after-login ad request is sent only when a connection is up and
                // AdNetworkHandler reports its ad data ready. A broadcast for a lost connection
                // does nothing.
                if (isNetworkAvailable(context)) {
                    if (AdNetworkHandler.getInstance(mContext).isAdDataReady()) {
                        AdNetworkHandler.getInstance(context).sendAfterLoginAdRequest();
                    }
                }
            }
        }
    }

    public static int getNetworkOperatorType(Context context) {
        if (context == null)
            return TYPE_UNKNOW;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SIM that is absent, locked or otherwise not ready gives TYPE_UNKNOW (5) before the
            // operator string is read.
            if (telManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return TYPE_UNKNOW;
            }
            String sim = telManager.getSimOperator();
            // The SIM operator string is a three-digit country code followed by a two-digit
            // network code. For example, "46001" splits into mcc "460" and mnc "01", which gives
            // TYPE_CHINA_UNICOM (2). Three-digit network codes fail this length check and return
            // TYPE_UNKNOW.
            if (sim.length() != 5) {
                return TYPE_UNKNOW;
            }
            String mcc = sim.substring(0, 3);
            if (!mcc.equals(MCC_CHINA)) {
                return TYPE_UNKNOW;
            }
            String mnc = sim.substring(3);
            if (mnc.equals("00") || mnc.equals("02") || mnc.equals("07")) {
                return TYPE_CHINA_MOBILE;
            } else if (mnc.equals("01") || mnc.equals("06")) {
                return TYPE_CHINA_UNICOM;
            } else if (mnc.equals("03") || mnc.equals("05")) {
                return TYPE_CHINA_TELECOM;
            } else if (mnc.equals("20")) {
                return TYPE_CHINA_TIETONG;
            } else {
                return TYPE_UNKNOW;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return TYPE_UNKNOW;
        }
    }
}
