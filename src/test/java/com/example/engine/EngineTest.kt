package com.example.engine

import com.example.engine.MoveRejectionReason.*
import com.example.engine.UltimateTicTacToeEngine.Companion.applyMove
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Builds a position from marks like "X04" (X in board 0, cell 4; both row-major), each put as if free to move there. */
fun pos(marks: String): UltimateGameState = marks.trim().split(Regex(" +")).fold(UltimateTicTacToeEngine.createInitialState()) { s, m ->
    val p = Player.valueOf(m.take(1)); val b = m[1] - '0'; val c = m[2] - '0'
    accepted(applyMove(s.copy(currentTurn = p, activeBoard = null), p, b / 3, b % 3, c / 3, c % 3))
}

/** Marks winning board [b] for [p] along its top row. */
fun won(p: Char, b: Int) = "$p${b}0 $p${b}1 $p${b}2"

fun accepted(r: MoveResult) = (r as MoveResult.Accepted).newState

class EngineTest {
    private fun line(type: WinLineType, vararg rc: Int) = WinLine(type, rc.toList().chunked(2).map { GridCoord(it[0], it[1]) })

    @Test
    fun fullGameIsPlayedToAWin() {
        val engine = UltimateTicTacToeEngine()
        val movers = "76 61 15 57 77 74 40 01 14 44 46 67 78 81 13 37 43".split(' ').map {
            val b = it[0] - '0'; val c = it[1] - '0'
            (engine.makeMove(b / 3, b % 3, c / 3, c % 3) as MoveResult.Accepted).moveRecord.player
        }
        assertEquals(List(17) { if (it % 2 == 0) Player.X else Player.O }, movers)
        val s = engine.state
        assertEquals(GameStatus.WON_X, s.gameStatus)
        assertEquals(line(WinLineType.COL_1, 0, 1, 1, 1, 2, 1), s.winningMacroLine)
        assertEquals(MoveRecord(17, Player.X, GridCoord(1, 1), GridCoord(1, 0), SmallBoardStatus.WON_X, GameStatus.WON_X), s.lastMove)
        // The ended game refuses every further move, even a wrong player's with bad coordinates.
        assertEquals(GAME_ALREADY_ENDED, (engine.makeMove(Player.O, 9, 9, 9, 9) as MoveResult.Rejected).reason)
        assertSame(s, engine.state)
    }

    @Test
    fun rejectionsComeInOrderAndLeaveTheStateAlone() {
        val engine = UltimateTicTacToeEngine()
        engine.makeMove(0, 0, 1, 1) // X: O must now play in board (1,1)
        val before = engine.state
        fun reason(p: Player, br: Int, bc: Int, cr: Int, cc: Int) = engine.state.let { s ->
            (engine.makeMove(p, br, bc, cr, cc) as MoveResult.Rejected).also { assertSame(s, it.currentState) }.reason
        }
        assertEquals(OUT_OF_TURN, reason(Player.X, 9, 9, 9, 9))
        assertEquals(INVALID_COORDINATES, reason(Player.O, 1, 1, 3, 0))
        assertEquals(MUST_PLAY_IN_TARGET_BOARD, reason(Player.O, 0, 0, 1, 1)) // occupied, but off target
        assertSame(before, engine.state)
        engine.makeMove(1, 1, 1, 1) // O: X must play in board (1,1)
        assertEquals(CELL_OCCUPIED, reason(Player.X, 1, 1, 1, 1))
        // A closed board is refused as such before the target-board rule.
        val s = pos("${won('X', 0)} O44")
        assertEquals(BOARD_CLOSED, (applyMove(s, Player.X, 0, 0, 2, 2) as MoveResult.Rejected).reason)
    }

    @Test
    fun cellPlayedPicksTheTargetBoardAndAClosedOneGivesFreeChoice() {
        val s = pos("${won('X', 0)} O35") // O's cell 5 sends X to board (1,2)
        assertEquals(GridCoord(1, 2), s.activeBoard)
        val free = accepted(applyMove(s, Player.X, 1, 2, 0, 0)) // cell 0 names the closed board (0,0)
        assertNull(free.activeBoard)
        assertEquals(GridCoord(2, 1), accepted(applyMove(free, Player.O, 2, 2, 2, 1)).activeBoard)
    }

    @Test
    fun smallBoardIsWonWithItsLineOrDrawnWhenFull() {
        val won = pos("O41 X40 X48 X44") // the winning cell names the board it just closed
        assertEquals(SmallBoardStatus.WON_X, won.boardAt(1, 1).status)
        assertEquals(line(WinLineType.DIAG_MAIN, 0, 0, 1, 1, 2, 2), won.boardAt(1, 1).winningLine)
        assertEquals(SmallBoardStatus.WON_X, won.lastMove?.boardStatusAfterMove)
        assertNull(won.activeBoard)
        assertEquals(GameStatus.IN_PROGRESS, won.gameStatus)
        // A line completed by the last empty cell wins; a full board without one is drawn.
        assertEquals(SmallBoardStatus.WON_X, pos("X00 O01 X02 O03 X04 O05 O06 X07 X08").boardAt(0, 0).status)
        val drawn = pos("X00 O01 X02 X03 O04 O05 O06 X07 X08").boardAt(0, 0)
        assertEquals(SmallBoardStatus.DRAW, drawn.status)
        assertNull(drawn.winningLine)
    }

    @Test
    fun wholeGameIsWonWithItsMacroLineOrDrawnWhenAllBoardsClose() {
        val win = pos("${won('X', 2)} ${won('X', 4)} X63 X64 X65") // last cell names open board (1,2)
        assertEquals(GameStatus.WON_X, win.gameStatus)
        assertEquals(line(WinLineType.DIAG_ANTI, 0, 2, 1, 1, 2, 0), win.winningMacroLine)
        assertNull(win.activeBoard)
        assertEquals(Player.X, win.currentTurn)
        // X O X / X drawn O / O X X: every board closed, no line of wins.
        val draw = pos("XOXX.OOXX".mapIndexed { b, p ->
            if (p == '.') "X${b}0 O${b}1 X${b}2 X${b}3 O${b}4 O${b}5 O${b}6 X${b}7 X${b}8" else won(p, b)
        }.joinToString(" "))
        assertEquals(GameStatus.DRAW, draw.gameStatus)
        assertNull(draw.winningMacroLine)
    }
}
