/*
 * Converts the profile list to text and back, skipping malformed, invalid or repeated entries;
 * decodeState also falls back to a lone legacy pair id and picks an active id.
 */
package com.calvitor.pixelhidkeyboard

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object PcProfileCodec {
    private const val HEADER = "v1"

    // Header line, then one "pairId<TAB>url-encoded name" line per profile.
    fun encode(profiles: List<PcProfile>): String = buildString {
        append(HEADER)
        profiles.forEach { profile ->
            append('\n')
            append(profile.pairId)
            append('\t')
            append(URLEncoder.encode(profile.name, StandardCharsets.UTF_8.name()))
        }
    }

    /**
     * Blank text or a missing header gives no profiles, and each line needs at least one character
     * before its first tab.
     */
    fun decode(raw: String, isValidPairId: (String) -> Boolean): List<PcProfile> {
        if (raw.isBlank()) return emptyList()
        val lines = raw.lineSequence().toList()
        if (lines.firstOrNull() != HEADER) return emptyList()
        val seenIds = linkedSetOf<String>()
        return lines.drop(1).mapNotNull { line ->
            val separator = line.indexOf('\t')
            if (separator <= 0) return@mapNotNull null
            val pairId = line.substring(0, separator).trim()
            // Ids are trimmed before checking, and a repeated id keeps only its first line.
            if (!isValidPairId(pairId) || !seenIds.add(pairId)) return@mapNotNull null
            val name = runCatching {
                // Undecodable names become empty; names are trimmed, cut to 40 characters and
                // dropped if blank.
                URLDecoder.decode(line.substring(separator + 1), StandardCharsets.UTF_8.name())
            }.getOrNull().orEmpty().trim().take(40)
            if (name.isBlank()) null else PcProfile(pairId, name)
        }
    }

    fun decodeState(
        rawProfiles: String,
        requestedActivePairId: String,
        legacyPairId: String,
        isValidPairId: (String) -> Boolean,
    ): PcProfileState {
        var profiles = decode(rawProfiles, isValidPairId)
        // With no stored profiles, a valid legacy id becomes one profile named "PC 1".
        if (profiles.isEmpty()) {
            val legacy = legacyPairId.trim()
            if (isValidPairId(legacy)) {
                profiles = listOf(PcProfile(legacy, "PC 1"))
            }
        }
        val requested = requestedActivePairId.trim()
        // An unknown requested id falls back to the first profile, e.g. requested "x" with
        // profiles [a, b] gives "a", and no profiles gives an empty id.
        val activePairId = if (profiles.any { it.pairId == requested }) {
            requested
        } else {
            profiles.firstOrNull()?.pairId.orEmpty()
        }
        return PcProfileState(profiles, activePairId)
    }
}
