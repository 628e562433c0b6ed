/*
 * Tests the SIM detail provider's JSON report: whether a SIM is inserted, whether mobile data is
 * on, the active transport, and a carriers array. With READ_PHONE_STATE granted, the carriers come
 * from the active subscriptions. Without it, they come from the default SIM's TelephonyManager
 * values. Flags are read back as strings. Each case sets the shadowed telephony, subscription and
 * connectivity state before it builds a new provider.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimDetailProviderTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val subscriptions =
        shadowOf(context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)

    /**
     * Gives the active network this single transport, which decides the reported
     * currentTransportType label.
     */
    private fun activeTransport(transport: Int) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * MCC and MNC are passed as strings, which keeps leading zeros such as "01" that the report
     * returns unchanged.
     */
    private fun subscription(id: Int, carrier: String, iso: String, mcc: String, mnc: String) =
        SubscriptionInfoBuilder.newBuilder().setId(id).setCarrierName(carrier).setCountryIso(iso)
            .setMcc(mcc).setMnc(mnc).buildSubscriptionInfo()

    @Test
    fun withThePermissionEachActiveSubscriptionIsACarrier() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        subscriptions.setActiveSubscriptionInfos(
            subscription(1, "Carrier One", "us", "310", "260"),
            subscription(2, "Carrier Two", "de", "262", "01")
        )
        telephony.setDataEnabled(true)
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI)

        val details = SimDetailProvider(context).getAvailableSimCardDetails()

        assertEquals("true", details.getString("isSimInserted"))
        assertEquals("true", details.getString("isMobileNetworkEnabled"))
        // A Wi-Fi transport is reported as "WiFi".
        assertEquals("WiFi", details.getString("currentTransportType"))
        val carriers = details.getJSONArray("carriers")
        // There is one carrier per active subscription, in the order they were set, so index 1 is
        // the second subscription.
        assertEquals(2, carriers.length())
        val second = carriers.getJSONObject(1)
        assertEquals(
            listOf("Carrier Two", "de", "262", "01"),
            listOf("carrierName", "isoCountryCode", "mobileCountryCode", "mobileNetworkCode").map { second.getString(it) }
        )
    }

    @Test
    fun withThePermissionAndNoSubscriptionNoSimIsInserted() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // An empty subscription list makes isSimInserted "false", even with the permission
        // granted.
        subscriptions.setActiveSubscriptionInfos()
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        val details = SimDetailProvider(context).getAvailableSimCardDetails()

        assertEquals("false", details.getString("isSimInserted"))
        // A cellular transport is labelled "Mobile Data".
        assertEquals("Mobile Data", details.getString("currentTransportType"))
    }

    @Test
    fun withoutThePermissionTheDefaultSimIsSplitIntoMccAndMnc() {
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        telephony.setNetworkOperatorName("Carrier One")
        telephony.setSimCountryIso("us")
        // The operator string is split so that the first three characters are the MCC and the rest
        // the MNC: "310260" gives 310 and 260.
        telephony.setSimOperator("310260")

        val carrier = SimDetailProvider(context).getAvailableSimCardDetails().getJSONArray("carriers").getJSONObject(0)
        assertEquals(
            listOf("Carrier One", "us", "310", "260"),
            listOf("carrierName", "isoCountryCode", "mobileCountryCode", "mobileNetworkCode").map { carrier.getString(it) }
        )

        // Two characters are too short to split, so no carrier entry is added, while isSimInserted
        // stays "true".
        telephony.setSimOperator("31")
        val details = SimDetailProvider(context).getAvailableSimCardDetails()
        assertEquals("true", details.getString("isSimInserted"))
        assertEquals(0, details.getJSONArray("carriers").length())
    }
}
