/*
 * Keeps the profile state in SharedPreferences via PcProfileCodec, using the caller's pair-id
 * check. load writes its normalized result straight back, migrating a lone legacy pair id into the
 * stored list.
 */
package com.calvitor.pixelhidkeyboard

import android.content.SharedPreferences

class PcProfileRepository(
    private val prefs: SharedPreferences,
    private val isValidPairId: (String) -> Boolean,
) {
    companion object {
        private const val KEY_PROFILES = "pc_profiles_v1"
        private const val KEY_ACTIVE_PAIR_ID = "active_pair_id"
        private const val LEGACY_KEY_PAIR_ID = "pair_id"
    }

    fun load(): PcProfileState {
        val state = PcProfileCodec.decodeState(
            rawProfiles = prefs.getString(KEY_PROFILES, "").orEmpty(),
            requestedActivePairId = prefs.getString(KEY_ACTIVE_PAIR_ID, "").orEmpty(),
            legacyPairId = prefs.getString(LEGACY_KEY_PAIR_ID, "").orEmpty(),
            isValidPairId = isValidPairId,
        )
        // Writing back persists the cleaned list and corrected active id.
        save(state)
        return state
    }

    fun save(state: PcProfileState) {
        prefs.edit()
            .putString(KEY_PROFILES, PcProfileCodec.encode(state.profiles))
            .putString(KEY_ACTIVE_PAIR_ID, state.activePairId)
            .apply {
                // This apply is a Kotlin scope block on the editor; the legacy key mirrors the
                // active id and is removed when none is active, and the final apply() commits the
                // edit.
                if (state.activePairId.isBlank()) remove(LEGACY_KEY_PAIR_ID)
                else putString(LEGACY_KEY_PAIR_ID, state.activePairId)
            }
            .apply()
    }
}
