/*
 * Checks UltimateTicTacToeAI's move choice at every CpuDifficulty, on engine states built with the
 * pos and won helpers. A Random seeded with 7 makes its choices repeat from run to run.
 */
package com.example.ai

import com.example.engine.GridCoord
import com.example.engine.MoveResult
import com.example.engine.Player
import com.example.engine.UltimateTicTacToeEngine
import com.example.engine.pos
import com.example.engine.won
import com.example.settings.CpuDifficulty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class AITest {
    private val ai = UltimateTicTacToeAI(Random(7))

    // O has won boards 6 and 7, X board 2. In board 8 (the target) only cells 2 and 4 are empty:
    // O at 4 takes board 8 and the game; X at 2 sends O to the closed board 2, free to do so.
    private val threat = pos("${won('O', 6)} ${won('O', 7)} ${won('X', 2)} O80 X81 O83 X85 X86 O87 O88")
        .copy(activeBoard = GridCoord(2, 2))

    @Test
    fun answersAPositionAtEachLevelWithALegalMove() {
        // After X plays the centre of board (0,0), O must answer in board (1,1); every level must
        // give a legal move there within two seconds.
        for (level in CpuDifficulty.values()) {
            val engine = UltimateTicTacToeEngine()
            engine.makeMove(0, 0, 1, 1)
            val start = System.currentTimeMillis()
            val move = ai.computeMove(engine.state, level, Player.O)!!
            assertTrue(level.name, System.currentTimeMillis() - start < 2000)
            assertTrue(level.name, engine.makeMove(Player.O, move.boardRow, move.boardCol, move.cellRow, move.cellCol) is MoveResult.Accepted)
        }
    }

    @Test
    fun takesTheWinningMoveAndBlocksTheOpponentsAtEachLevel() {
        for (level in CpuDifficulty.values()) {
            // The same cell is expected for both sides: it wins for O and blocks for X.
            assertEquals(level.name, AIMove(2, 2, 1, 1), ai.computeMove(threat.copy(currentTurn = Player.O), level, Player.O))
            assertEquals(level.name, AIMove(2, 2, 1, 1), ai.computeMove(threat.copy(currentTurn = Player.X), level, Player.X))
        }
    }

    @Test
    fun legalMovesFallBackToEveryOpenBoardWhenTheTargetIsClosed() {
        // With no target board, every open board is free; the target (2,0) is board 6, won by O
        // and so closed, which gives the same list.
        val free = ai.getLegalMoves(threat.copy(activeBoard = null))
        assertTrue(free.size > 9)
        assertEquals(free, ai.getLegalMoves(threat.copy(activeBoard = GridCoord(2, 0))))
    }
}
