/*
 * Generates room codes from a 32-character alphabet and checks strings against it.
 */
package com.example.online

import kotlin.random.Random

/**
 * 6-char uppercase alphanumeric room codes. Excludes characters easily confused
 * in casual reading (0/O, 1/I).
 */
object RoomCodeUtils {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val CODE_LENGTH = 6

    fun generateCode(random: Random = Random.Default): String {
        val sb = StringBuilder(CODE_LENGTH)
        repeat(CODE_LENGTH) {
            // Each character is drawn independently, so there are 32^6 (about 1.07 billion) codes
            // and repeats are possible.
            sb.append(ALPHABET[random.nextInt(ALPHABET.length)])
        }
        return sb.toString()
    }

    /**
     * The check is case-sensitive, so lowercase input fails.
     */
    fun isValidCode(code: String): Boolean =
        code.length == CODE_LENGTH && code.all { it in ALPHABET }
}
