/*
 * Turns a player's rating, the opponent's rating and an outcome into the new rating and the change
 * actually applied.
 */
package com.example.online

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Simplified Elo-style rating update with a fixed K-factor of 24.
 *
 * outcome: 1.0 = win, 0.5 = draw, 0.0 = loss
 */
object RatingCalculator {
    private const val K_FACTOR = 24.0

    fun calculate(playerRating: Int, opponentRating: Int, outcome: Double): RatingResult {
        // Equal ratings give an expected score of 0.5, so a win adds round(24 × 0.5) = 12.
        val expected = 1.0 / (1.0 + Math.pow(10.0, (opponentRating - playerRating) / 400.0))
        val delta = (K_FACTOR * (outcome - expected)).roundToInt()
        val clampedDelta = delta.coerceIn(-K_FACTOR.toInt(), K_FACTOR.toInt())
        // Floor the new rating at 100.
        val newRating = max(100, playerRating + clampedDelta)
        // The delta is recomputed after the floor, so at 110 an even-match loss of 12 reports -10.
        return RatingResult(newRating = newRating, delta = newRating - playerRating)
    }
}
