/*
 * Runs Robolectric tests that drive MainActivity through its buttons and platform shadows. The
 * scenarios are the first start, a stored legacy address, valid and invalid scans, dictation
 * options, the on-device setting migration, and typing over HID. Preferences survive between
 * start() calls within one test, so a second activity shows what the first one saved. The scan
 * helper answers the QR intent with a result, and the dictate helper taps the mic and fires the
 * recognizer's result callback.
 */
package com.calvitor.pixelhidkeyboard

import android.app.Activity
import android.bluetooth.*
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent.*
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor.forClass
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val pc = "AA:BB:CC:DD:EE:FF"
    /**
     * Always the recognizer from the most recent mic tap.
     */
    private val recognizer get() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()

    private fun start() = Robolectric.setupActivity(MainActivity::class.java)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.option(id: Int) = findViewById<CompoundButton>(id)

    private fun Activity.scan(code: String) = apply {
        findViewById<Button>(R.id.scanQrButtonGuide).performClick()
        // The started intent is taken so that the simulated result is paired with that request.
        val scan = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    }

    private fun Activity.dictate(text: String) {
        findViewById<Button>(R.id.micButton).performClick()
        // This is the key that onResults reads its hypotheses from.
        shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList("results_recognition", arrayListOf(text)) })
    }

    @Test
    fun startShowsTheGuideOrTheMigratedLegacyPc() {
        assertTrue(start().findViewById<LinearLayout>(R.id.scanGuideLayout).isShown)
        // A bare pair_id entry from older storage must appear as profile "PC 1" on the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("pair_id", pc).commit()
        assertEquals("PC 1 ($pc)", start().text(R.id.pairIdText))
    }

    @Test
    fun scanPairsAValidAddressAndRefusesAnInvalidCode() {
        // The padded address is accepted, and the invalid code leaves the stored profile unchanged
        // for the second start to read.
        start().scan(" $pc ").scan("not an address")
        assertEquals("PC 1 ($pc)", start().text(R.id.pairIdText))
    }

    @Test
    fun dictationUsesTheCheckedOptions() = with(start().scan(pc)) {
        // All four options start unchecked on fresh preferences, so a single toggle checks each
        // one.
        listOf(R.id.cbShortSilence, R.id.cbAutoPunctuation, R.id.cbPreferOffline, R.id.cbOnDevice).forEach { option(it).toggle() }
        dictate("hello")
        val extras = setOf(EXTRA_LANGUAGE_MODEL, EXTRA_PREFER_OFFLINE, EXTRA_ENABLE_FORMATTING, EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS)
        assertEquals(extras, shadowOf(recognizer).lastRecognizerIntent.extras!!.keySet())
        // Private fields are read to confirm that the on-device factory was used.
        assertTrue(getField(getField<Any>(recognizer, "mDelegate"), "mOnDevice"))
        assertEquals("hello", text(R.id.resultText))
        // The earlier result already cleared the recognizer, so this tap starts a new session for
        // the error to end.
        findViewById<Button>(R.id.micButton).performClick()
        shadowOf(recognizer).triggerOnError(7)
        assertTrue(text(R.id.statusText).startsWith("Speech error"))
    }

    @Test
    fun settingsMigrateAPixelAndKeepTheChoice() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 8")
        // The assertion holds only if the first start checked the box through migration and the
        // second start keeps the user's toggle.
        start().option(R.id.cbOnDevice).toggle()
        assertFalse(start().option(R.id.cbOnDevice).isChecked)
    }

    @Test
    fun sendTypesResultsOnTheActivePc() {
        // The grant lets startHid request the proxy during onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT")
        val host = mock(BluetoothHidDevice::class.java)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, host)
        val device = adapter.getRemoteDevice(pc)
        with(start()) {
            val callback = forClass(BluetoothHidDevice.Callback::class.java)
            verify(host).registerApp(any(), any(), any(), any(), callback.capture())
            // This simulates successful registration, but no profile is active yet, so nothing
            // connects.
            callback.value.onAppStatusChanged(null, true)
            scan(pc)
            verify(host).connect(device)
            // The send switch is still off here, so this dictation sends no reports.
            dictate("Hi 1")
            option(R.id.sendSwitch).toggle()
            dictate("Hi 1")
        }
        val reports = forClass(ByteArray::class.java)
        // "Hi 1" has four characters, and each one sends a press and a release, which gives eight
        // reports.
        verify(host, times(8)).sendReport(eq(device), eq(0), reports.capture())
        // modifier * 256 + key: Shift+h, i, space, 1, each then key-up
        assertEquals(listOf(0x20b, 0, 0x0c, 0, 0x2c, 0, 0x1e, 0), reports.allValues.map { it[0] * 256 + it[2] })
    }
}
