/*
 * Decides whether speech recognition runs on-device, switching Pixel phones to on-device once when
 * their stored policy version predates the current one.
 */
package com.calvitor.pixelhidkeyboard

object SpeechRecognitionPolicy {
    const val CURRENT_VERSION = 1

    fun isPixel(manufacturer: String, model: String): Boolean =
        manufacturer.equals("google", ignoreCase = true) &&
            model.startsWith("Pixel", ignoreCase = true)

    fun resolve(
        manufacturer: String,
        model: String,
        storedOnDevice: Boolean?,
        storedPolicyVersion: Int,
    ): SpeechRecognitionPreference {
        val migrated = storedPolicyVersion < CURRENT_VERSION
        return SpeechRecognitionPreference(
            useOnDevice = if (migrated && isPixel(manufacturer, model)) true else storedOnDevice ?: false,
            policyVersion = CURRENT_VERSION,
            migrated = migrated,
        )
    }
}
