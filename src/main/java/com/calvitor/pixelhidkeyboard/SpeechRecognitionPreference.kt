/*
 * Holds resolve's on-device choice, applied policy version and migration flag.
 */
package com.calvitor.pixelhidkeyboard

data class SpeechRecognitionPreference(
    val useOnDevice: Boolean,
    val policyVersion: Int,
    val migrated: Boolean,
)
