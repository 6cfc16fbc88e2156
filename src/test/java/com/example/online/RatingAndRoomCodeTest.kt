/*
 * Checks RatingCalculator's results for several rating pairs and outcomes, and RoomCodeUtils's
 * generated codes and its validation of well-formed and malformed codes.
 */
package com.example.online

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RatingAndRoomCodeTest {
    @Test
    fun ratingMovesByTheExpectedScoreWithinTwentyFourAndNotBelowOneHundred() {
        // Equal ratings move by 12 for a win or loss and by 0 for a draw.
        assertEquals(RatingResult(1012, 12), RatingCalculator.calculate(1000, 1000, 1.0))
        assertEquals(RatingResult(988, -12), RatingCalculator.calculate(1000, 1000, 0.0))
        assertEquals(RatingResult(1000, 0), RatingCalculator.calculate(1000, 1000, 0.5))
        // The change reaches 24 at most, here for a far weaker player winning.
        assertEquals(RatingResult(1224, 24), RatingCalculator.calculate(1200, 3000, 1.0))
        assertEquals(RatingResult(2976, -24), RatingCalculator.calculate(3000, 1200, 0.0))
        assertEquals(RatingResult(1006, 6), RatingCalculator.calculate(1000, 800, 1.0))
        // A loss from 110 would drop by 12 to 98, but the rating stops at 100, so the change is
        // only -10.
        assertEquals(RatingResult(100, -10), RatingCalculator.calculate(110, 110, 0.0))
    }

    @Test
    fun roomCodesAreSixCharactersOfTheUnambiguousUppercaseAlphabet() {
        // Codes from twenty differently seeded generators must all pass the validator.
        repeat(20) { assertTrue(RoomCodeUtils.isValidCode(RoomCodeUtils.generateCode(Random(it)))) }
        assertTrue(RoomCodeUtils.isValidCode("ABC234"))
        // Rejects lower case, five and seven characters, the characters 0, O, 1 and I, and a dash.
        for (bad in listOf("abc234", "ABC23", "ABC2345", "ABC0O1", "ABCI34", "ABC-34")) assertFalse(bad, RoomCodeUtils.isValidCode(bad))
    }
}
