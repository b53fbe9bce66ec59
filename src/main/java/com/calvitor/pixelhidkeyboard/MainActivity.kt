/*
 * Turns dictated speech into keystrokes sent over the Bluetooth HID device profile to a PC whose
 * address comes from a scanned QR code. onCreate restores the saved profiles and checkbox options,
 * asks for microphone and Bluetooth permissions, then requests the HID proxy. onServiceConnected
 * registers a keyboard app, and a successful registration connects the active profile's address.
 * Each mic tap creates a fresh SpeechRecognizer; when the send switch is on, its final result is
 * typed as press and release reports. The `state` field is the single in-memory copy of the
 * profiles, replaced only through show and persisted through repository.
 */
package com.calvitor.pixelhidkeyboard

import android.Manifest.permission.*
import android.app.Activity
import android.bluetooth.*
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.*
import android.speech.*
import android.speech.RecognizerIntent.*
import android.speech.SpeechRecognizer.*
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.*

// Boot keyboard: modifiers, reserved byte, six keys.
private val KEYBOARD_DESCRIPTOR = "05010906a101050719e029e71500250175019508810295017508810195067508150025650507190029658100c0"
    .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

// US layout: key usage = index + 4, second row with Shift; gaps repeat an earlier character.
private val US_KEYS = listOf(
    "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\\\;'`,./",
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#\$%^&*()\n\n\n\n\n_+{}|\n:\"~<>?",
)

class MainActivity : Activity(), RecognitionListener, BluetoothProfile.ServiceListener {
    private val prefs by lazy { getSharedPreferences("app", MODE_PRIVATE) }
    // The repository gets the same address check that onActivityResult applies to scanned codes.
    private val repository by lazy { PcProfileRepository(prefs, BluetoothAdapter::checkBluetoothAddress) }
    // Looked up again on every access rather than cached.
    private val adapter get() = getSystemService(BluetoothManager::class.java).adapter
    private var state = PcProfileState()
    private var recognizer: SpeechRecognizer? = null
    private var hid: BluetoothHidDevice? = null

    private fun view(id: Int) = findViewById<View>(id)
    private fun checked(id: Int) = findViewById<CompoundButton>(id).isChecked
    private fun say(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        show(repository.load())
        // Null means no on-device choice was ever stored, which is different from a stored false.
        val stored = if (prefs.contains("cbOnDevice")) prefs.getBoolean("cbOnDevice", false) else null
        val speech = SpeechRecognitionPolicy.resolve(Build.MANUFACTURER, Build.MODEL, stored, prefs.getInt("policy", 0))
        // The resolved choice is written back, with the policy version, only when the policy
        // reports a migration.
        if (speech.migrated) {
            prefs.edit().putBoolean("cbOnDevice", speech.useOnDevice).putInt("policy", speech.policyVersion).apply()
        }
        listOf(R.id.cbShortSilence, R.id.cbAutoPunctuation, R.id.cbPreferOffline, R.id.cbOnDevice).forEach { id ->
            val key = resources.getResourceEntryName(id)
            findViewById<CompoundButton>(id).apply {
                isChecked = prefs.getBoolean(key, false)
                setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
            }
        }
        view(R.id.settingsToggle).setOnClickListener {
            view(R.id.settingsPanel).apply { visibility = if (isShown) View.GONE else View.VISIBLE }
        }
        listOf(R.id.scanQrButton, R.id.scanQrButtonGuide, R.id.scanQrButtonSettings).forEach { view(it).setOnClickListener { scan() } }
        view(R.id.micButton).setOnClickListener { toggleListening() }
        val missing = listOf(RECORD_AUDIO, BLUETOOTH_CONNECT).filter { checkSelfPermission(it) != PERMISSION_GRANTED }
        // The answer arrives in onRequestPermissionsResult, which retries startHid whatever was
        // granted.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        startHid()
    }

    // The retry does nothing unless BLUETOOTH_CONNECT is now granted and no proxy is held yet.
    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) = startHid()

    private fun show(next: PcProfileState) {
        state = next
        val active = next.activeProfile
        // Left empty when there is no active profile, while the scan guide is shown instead.
        say(R.id.pairIdText, active?.let { "${it.name} (${it.pairId})" }.orEmpty())
        view(R.id.scanGuideLayout).visibility = if (active == null) View.VISIBLE else View.GONE
        view(R.id.mainLayout).visibility = if (active == null) View.GONE else View.VISIBLE
    }

    private fun scan() = try {
        startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), 1)
    } catch (e: ActivityNotFoundException) {
        say(R.id.statusText, "No QR scanner app")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Trimming lets a code with surrounding spaces, such as " AA:BB:CC:DD:EE:FF ", still pass
        // the address check.
        val pairId = data?.getStringExtra("SCAN_RESULT").orEmpty().trim()
        say(R.id.statusText, when {
            resultCode != RESULT_OK -> "Scan cancelled"
            !BluetoothAdapter.checkBluetoothAddress(pairId) -> "Not a PC's code"
            else -> {
                val known = state.profiles.any { it.pairId == pairId }
                // A new address is named from the current count, so with no profiles it becomes
                // "PC 1"; a known address passes an empty name.
                show(state.addOrSelect(PcProfile(pairId, if (known) "" else "PC ${state.profiles.size + 1}")))
                repository.save(state)
                connectActive()
                "Paired"
            }
        })
    }

    private fun toggleListening() {
        // A second tap only stops the session; its result or error still arrives through onResults
        // or onError, which destroy it.
        recognizer?.let { return it.stopListening() }
        val intent = Intent(ACTION_RECOGNIZE_SPEECH).putExtra(EXTRA_LANGUAGE_MODEL, LANGUAGE_MODEL_FREE_FORM)
        if (checked(R.id.cbPreferOffline)) intent.putExtra(EXTRA_PREFER_OFFLINE, true)
        if (checked(R.id.cbAutoPunctuation)) intent.putExtra(EXTRA_ENABLE_FORMATTING, FORMATTING_OPTIMIZE_QUALITY)
        // The value is 700 milliseconds of silence.
        if (checked(R.id.cbShortSilence)) intent.putExtra(EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700L)
        val next = if (checked(R.id.cbOnDevice)) createOnDeviceSpeechRecognizer(this) else createSpeechRecognizer(this)
        next.setRecognitionListener(this)
        next.startListening(intent)
        recognizer = next
        view(R.id.micButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))
        say(R.id.statusText, "Listening…")
    }

    private fun endListening(message: String) {
        // Clearing the field makes the next tap build a new recognizer instead of stopping a dead
        // one.
        recognizer?.destroy()
        recognizer = null
        view(R.id.micButton).clearAnimation()
        say(R.id.statusText, message)
    }

    override fun onResults(results: Bundle) {
        // Only the first hypothesis is used, and it becomes an empty string when there are no
        // results.
        val text = results.getStringArrayList(RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        endListening("")
        say(R.id.resultText, text)
        if (checked(R.id.sendSwitch)) type(text)
    }

    override fun onError(error: Int) = endListening("Speech error $error")
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onPartialResults(partialResults: Bundle?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    private fun startHid() {
        // The null check stops a second registration when both onCreate and the permission result
        // call this method.
        if (hid == null && checkSelfPermission(BLUETOOTH_CONNECT) == PERMISSION_GRANTED) {
            adapter.getProfileProxy(this, this, BluetoothProfile.HID_DEVICE)
        }
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        hid = proxy as BluetoothHidDevice
        val sdp = BluetoothHidDeviceAppSdpSettings(
            getString(R.string.app_name), "", "", BluetoothHidDevice.SUBCLASS1_KEYBOARD, KEYBOARD_DESCRIPTOR,
        )
        // The registration result is delivered to hidCallback on the main thread.
        proxy.registerApp(sdp, null, null, mainExecutor, hidCallback)
    }

    override fun onServiceDisconnected(profile: Int) {
        hid = null
    }

    private val hidCallback = object : BluetoothHidDevice.Callback() {
        override fun onAppStatusChanged(plugged: BluetoothDevice?, registered: Boolean) {
            if (registered) connectActive()
        }

        override fun onConnectionStateChanged(device: BluetoothDevice, connection: Int) =
            say(R.id.statusText, if (connection == BluetoothProfile.STATE_CONNECTED) "PC connected" else "PC disconnected")
    }

    private fun connectActive() {
        // Does nothing until a profile is active and the proxy has connected.
        state.activeProfile?.let { hid?.connect(adapter.getRemoteDevice(it.pairId)) }
    }

    private fun type(text: String) {
        val device = adapter.getRemoteDevice(state.activePairId)
        for (c in text) {
            // Row 0 means unshifted and row 1 means Shift. The first row containing the character
            // wins, so the newline fillers in row 1 are never reached.
            val row = US_KEYS.indexOfFirst { c in it }
            // Characters in neither row are skipped without sending anything.
            if (row < 0) continue
            // For example, 'h' sits at index 7 and gives usage 11 (0x0b), and 'H' at the same
            // index in row 1 gives the same usage.
            val key = US_KEYS[row].indexOf(c) + 4
            // The modifier byte is row * 2, so 0 or 2. The key goes in the first of the six key
            // slots, after the reserved byte.
            hid?.sendReport(device, 0, byteArrayOf((row * 2).toByte(), 0, key.toByte(), 0, 0, 0, 0, 0))
            // The all-zero report releases the key, so a doubled letter arrives as two separate
            // presses.
            hid?.sendReport(device, 0, ByteArray(8))
        }
    }
}
