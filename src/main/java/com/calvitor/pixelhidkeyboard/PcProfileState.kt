/*
 * Immutable profile list plus active pair id; each operation returns a new state and leaves this
 * one unchanged.
 */
package com.calvitor.pixelhidkeyboard

data class PcProfileState(
    val profiles: List<PcProfile> = emptyList(),
    val activePairId: String = "",
) {
    val activeProfile: PcProfile? get() = profiles.firstOrNull { it.pairId == activePairId }

    fun addOrSelect(profile: PcProfile): PcProfileState {
        val existingIndex = profiles.indexOfFirst { it.pairId == profile.pairId }
        val nextProfiles = if (existingIndex >= 0) {
            profiles.toMutableList().apply {
                // Re-adding a known id updates it in place, keeping the old name if the new one is
                // blank.
                this[existingIndex] = profile.copy(name = profile.name.ifBlank { this[existingIndex].name })
            }
        } else {
            profiles + profile
        }
        return copy(profiles = nextProfiles, activePairId = profile.pairId)
    }

    /**
     * Unknown ids leave the state unchanged.
     */
    fun select(pairId: String): PcProfileState =
        if (profiles.any { it.pairId == pairId }) copy(activePairId = pairId) else this

    fun renameActive(name: String): PcProfileState {
        if (name.isBlank() || activeProfile == null) return this
        return copy(profiles = profiles.map {
            if (it.pairId == activePairId) it.copy(name = name) else it
        })
    }

    fun removeActive(): PcProfileState {
        val nextProfiles = profiles.filterNot { it.pairId == activePairId }
        // The first remaining profile becomes active, or none when the list is empty.
        return PcProfileState(nextProfiles, nextProfiles.firstOrNull()?.pairId.orEmpty())
    }
}
