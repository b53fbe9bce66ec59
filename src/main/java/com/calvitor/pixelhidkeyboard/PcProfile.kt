/*
 * Holds one saved PC: its pairing id and display name.
 */
package com.calvitor.pixelhidkeyboard

data class PcProfile(
    val pairId: String,
    val name: String,
)
