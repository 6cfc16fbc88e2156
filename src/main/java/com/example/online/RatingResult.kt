/*
 * Pairs the rating after an update with the change actually applied.
 */
package com.example.online

data class RatingResult(val newRating: Int, val delta: Int)
