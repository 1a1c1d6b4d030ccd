/*
 * Defines a fixed set of three audio type values.
 */
package org.quaretor.phonelib.model

/**
 * Ordinals follow declaration order, so PHONE is 0 and BLUETOOTH is 2.
 */
enum class AudioType {
    PHONE,
    SPEAKER,
    BLUETOOTH
}
