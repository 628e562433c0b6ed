/*
 * Builds a JSON snapshot of the active network transport and of the inserted SIM carriers.
 * getAvailableSimCardDetails lists every active subscription when READ_PHONE_STATE is granted.
 * Without that permission it falls back to getDefaultSimCardDetails, which reads only the default
 * SIM from TelephonyManager. Both paths store the flags as the strings "true" or "false". Both
 * take the transport label from getNetworkType. Both put a "carriers" array only when a SIM is
 * found.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

public class SimDetailProvider(val context: Context) {

    private fun getDefaultSimCardDetails(): JSONObject {
        val response = JSONObject()
        response.put("currentTransportType", getNetworkType())
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Any state other than READY is reported as no SIM, with no carriers array and no
        // isMobileNetworkEnabled key.
        if (tm.simState == TelephonyManager.SIM_STATE_READY) {
            val carrier = (tm.networkOperatorName) ?: ""
            val operator = (tm.simOperator) ?: ""
            val isoCountryCode = (tm.simCountryIso) ?: ""
            // isDataEnabled needs API 26. On older devices the key is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                response.put(
                    "isMobileNetworkEnabled",
                    tm.isDataEnabled.toString()
                )
            }
            response.put("isSimInserted", "true")
            val carriers = JSONArray()
            try {
                val country = JSONObject()
                country.put("carrierName", carrier)
                country.put("isoCountryCode", isoCountryCode)
                // simOperator joins the three-digit MCC and the MNC, so "310260" gives MCC "310"
                // and MNC "260". An operator shorter than three characters throws here. The catch
                // then leaves the carriers array empty.
                val mnc = operator.substring(3)
                country.put("mobileNetworkCode", mnc)
                val mcc = operator.substring(0, 3)
                country.put("mobileCountryCode", mcc)
                carriers.put(country)
            } catch (e: Exception) {
                Log.d("TESSERACT", "Error while getting default sim state", e)
            }
            response.put("carriers", carriers)
        } else {
            response.put("isSimInserted", "false")
        }
        return response
    }

    private fun getNetworkType(): String {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // No active network, or no capabilities for it, both give the same "No internet
        // connection" label.
        val network: Network = connMgr.activeNetwork ?: return "No internet connection"
        val networkCapabilities = connMgr.getNetworkCapabilities(network) ?: return "No internet connection"
        // The first matching branch wins, so a network that reports both WiFi and cellular
        // transports is labeled "WiFi".
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                "WiFi"
            }

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                "Ethernet"
            }

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                "Mobile Data"
            }

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                "LoWPAN"
            }

            else -> {
                "Unknown"
            }
        }
    }

    public fun getAvailableSimCardDetails(): JSONObject {
        val mTelephonyMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val mSubscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // The permission check must come before activeSubscriptionInfoList is read. Only the
        // fallback path avoids that call.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return getDefaultSimCardDetails()
        }
        val response = JSONObject()
        response.put("currentTransportType", getNetworkType())

        val subscriptions = mSubscriptionManager.activeSubscriptionInfoList
        // A null or empty list is reported as no SIM and adds no carriers key.
        if (!subscriptions.isNullOrEmpty()) {
            response.put("isSimInserted", "true")
            val carriers = JSONArray()
            for (subs in subscriptions) {
                // Null subscription entries are skipped, so the array can be shorter than the
                // list.
                if (subs != null) {
                    val carrier = subs.carrierName
                    val isoCountryCode = subs.countryIso
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // This is a top-level key. Each subscription writes the same device-wide
                        // value again, so it appears once.
                        response.put(
                            "isMobileNetworkEnabled",
                            mTelephonyMgr.isDataEnabled.toString()
                        )
                    }
                    val country = JSONObject()
                    country.put("carrierName", carrier)
                    country.put("isoCountryCode", isoCountryCode)
                    // mncString and mccString need API 31. On older devices each carrier object
                    // holds only the name and the country code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        subs.mncString?.let { mnc ->
                            country.put("mobileNetworkCode", mnc)
                        }
                        subs.mccString?.let { mcc ->
                            country.put("mobileCountryCode", mcc)
                        }
                    }
                    carriers.put(country)
                }
            }
            response.put("carriers", carriers)
        } else {
            response.put("isSimInserted", "false")
        }
        return response
    }
}
