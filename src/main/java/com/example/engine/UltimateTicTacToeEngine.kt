/*
 * Runs an ultimate tic-tac-toe game, holding the current UltimateGameState and replacing it only
 * when a move is accepted. makeMove delegates to the pure applyMove, which validates the move in a
 * fixed order and writes the mark into copied lists. applyMove then scores the small board and the
 * macro grid against the same eight lines, and derives the next target board and turn. Rejected
 * moves carry a reason and the unchanged state.
 */
package com.example.engine

class UltimateTicTacToeEngine(initialStartingPlayer: Player = Player.X) {
    /**
     * The setter is private, so only newGame and an accepted makeMove replace the state.
     */
    var state: UltimateGameState = createInitialState(initialStartingPlayer)
        private set

    fun newGame(startingPlayer: Player = state.startingPlayer): UltimateGameState {
        state = createInitialState(startingPlayer)
        return state
    }

    fun makeMove(
        player: Player,
        boardRow: Int,
        boardCol: Int,
        cellRow: Int,
        cellCol: Int
    ): MoveResult {
        val result = applyMove(state, player, boardRow, boardCol, cellRow, cellCol)
        // A rejection leaves state untouched, so a bad move never costs the player a turn.
        if (result is MoveResult.Accepted) state = result.newState
        return result
    }

    /**
     * This overload always moves as whoever is on turn, so it is never rejected as OUT_OF_TURN.
     */
    fun makeMove(
        boardRow: Int,
        boardCol: Int,
        cellRow: Int,
        cellCol: Int
    ): MoveResult = makeMove(state.currentTurn, boardRow, boardCol, cellRow, cellCol)

    companion object {
        // The same eight coordinate triples serve as cell coordinates inside a small board and as
        // board coordinates on the macro grid. Their order decides which line is reported when
        // several complete at once.
        internal val WIN_LINES = listOf(
            WinLine(WinLineType.ROW_0, listOf(GridCoord(0, 0), GridCoord(0, 1), GridCoord(0, 2))),
            WinLine(WinLineType.ROW_1, listOf(GridCoord(1, 0), GridCoord(1, 1), GridCoord(1, 2))),
            WinLine(WinLineType.ROW_2, listOf(GridCoord(2, 0), GridCoord(2, 1), GridCoord(2, 2))),
            WinLine(WinLineType.COL_0, listOf(GridCoord(0, 0), GridCoord(1, 0), GridCoord(2, 0))),
            WinLine(WinLineType.COL_1, listOf(GridCoord(0, 1), GridCoord(1, 1), GridCoord(2, 1))),
            WinLine(WinLineType.COL_2, listOf(GridCoord(0, 2), GridCoord(1, 2), GridCoord(2, 2))),
            WinLine(WinLineType.DIAG_MAIN, listOf(GridCoord(0, 0), GridCoord(1, 1), GridCoord(2, 2))),
            WinLine(WinLineType.DIAG_ANTI, listOf(GridCoord(0, 2), GridCoord(1, 1), GridCoord(2, 0)))
        )

        fun createInitialState(startingPlayer: Player = Player.X): UltimateGameState {
            val boards = (0 until 3).map { row ->
                (0 until 3).map { col ->
                    SmallBoardState.empty(row, col)
                }
            }
            return UltimateGameState(
                boards = boards,
                currentTurn = startingPlayer,
                startingPlayer = startingPlayer,
                activeBoard = null,
                gameStatus = GameStatus.IN_PROGRESS,
                winningMacroLine = null,
                moveCount = 0,
                lastMove = null
            )
        }

        fun applyMove(
            state: UltimateGameState,
            player: Player,
            boardRow: Int,
            boardCol: Int,
            cellRow: Int,
            cellCol: Int
        ): MoveResult {
            // Checks run in this order, so a move with several faults reports the first: ended
            // game, wrong player, bad coordinates, closed board, wrong target board, occupied
            // cell.
            if (state.gameStatus.isEnded()) return MoveResult.Rejected(MoveRejectionReason.GAME_ALREADY_ENDED, state)
            if (player != state.currentTurn) return MoveResult.Rejected(MoveRejectionReason.OUT_OF_TURN, state)
            if (boardRow !in 0..2 || boardCol !in 0..2 || cellRow !in 0..2 || cellCol !in 0..2) {
                return MoveResult.Rejected(MoveRejectionReason.INVALID_COORDINATES, state)
            }

            val board = state.boards[boardRow][boardCol]
            if (board.isClosed()) return MoveResult.Rejected(MoveRejectionReason.BOARD_CLOSED, state)

            val active = state.activeBoard
            if (active != null && (active.row != boardRow || active.col != boardCol)) {
                return MoveResult.Rejected(MoveRejectionReason.MUST_PLAY_IN_TARGET_BOARD, state)
            }

            if (board.cellAt(cellRow, cellCol) != null) return MoveResult.Rejected(MoveRejectionReason.CELL_OCCUPIED, state)

            // Only the changed row is rebuilt; other rows are the same lists, and the old state's
            // cells are never modified.
            val newCells = board.cells.mapIndexed { r, rowCells ->
                if (r != cellRow) rowCells else rowCells.mapIndexed { c, cell ->
                    if (c == cellCol) player else cell
                }
            }

            val (boardStatus, winLine) = evaluateSmallBoard(newCells)
            val updatedBoard = board.copy(cells = newCells, status = boardStatus, winningLine = winLine)

            val newBoards = state.boards.mapIndexed { r, rowBoards ->
                if (r != boardRow) rowBoards else rowBoards.mapIndexed { c, b ->
                    if (c == boardCol) updatedBoard else b
                }
            }

            val (macroStatus, macroLine) = evaluateMacroBoard(newBoards)

            // The cell just played picks the next board: playing cell (2,0) sends the opponent to
            // board (2,0). If that board is not OPEN, or the game ended, the target is null and
            // any open board may be chosen.
            val targetBoard = newBoards[cellRow][cellCol]
            val nextActiveBoard = if (macroStatus.isEnded() || targetBoard.status != SmallBoardStatus.OPEN) null
                                  else GridCoord(cellRow, cellCol)

            // After a finish, the turn stays on the mover instead of passing on.
            val nextTurn = if (macroStatus.isEnded()) state.currentTurn else player.opponent()
            // Counts accepted moves from 1 and doubles as the MoveRecord index, so the first move
            // gets index 1.
            val nextMoveCount = state.moveCount + 1
            val lastMove = MoveRecord(
                moveNumber = nextMoveCount,
                player = player,
                boardCoord = GridCoord(boardRow, boardCol),
                cellCoord = GridCoord(cellRow, cellCol),
                boardStatusAfterMove = boardStatus,
                gameStatusAfterMove = macroStatus
            )

            val newState = UltimateGameState(
                boards = newBoards,
                currentTurn = nextTurn,
                startingPlayer = state.startingPlayer,
                activeBoard = nextActiveBoard,
                gameStatus = macroStatus,
                winningMacroLine = macroLine,
                moveCount = nextMoveCount,
                lastMove = lastMove
            )

            return MoveResult.Accepted(newState, lastMove)
        }

        private fun evaluateSmallBoard(cells: List<List<Player?>>): Pair<SmallBoardStatus, WinLine?> {
            for (line in WIN_LINES) {
                // A line starting on an empty cell cannot be complete, so it is skipped early.
                val owner = cells[line.coords[0].row][line.coords[0].col] ?: continue
                if (line.coords.all { cells[it.row][it.col] == owner }) {
                    val status = if (owner == Player.X) SmallBoardStatus.WON_X else SmallBoardStatus.WON_O
                    return status to line
                }
            }
            // This is reached only when no line is won: a full board is a draw, and any empty cell
            // keeps it open.
            val hasEmpty = cells.any { row -> row.any { it == null } }
            val status = if (hasEmpty) SmallBoardStatus.OPEN else SmallBoardStatus.DRAW
            return status to null
        }

        private fun evaluateMacroBoard(boards: List<List<SmallBoardState>>): Pair<GameStatus, WinLine?> {
            for (line in WIN_LINES) {
                // A line counts only when all three boards give the same non-null winnerOrNull
                // result.
                val owner = boards[line.coords[0].row][line.coords[0].col].status.winnerOrNull()
                if (owner != null && line.coords.all { boards[it.row][it.col].status.winnerOrNull() == owner }) {
                    val status = if (owner == Player.X) GameStatus.WON_X else GameStatus.WON_O
                    return status to line
                }
            }
            // With no line won, the game stays in progress while any small board is not closed,
            // and becomes a draw once all nine are closed.
            val active = boards.any { row -> row.any { !it.isClosed() } }
            val status = if (active) GameStatus.IN_PROGRESS else GameStatus.DRAW
            return status to null
        }
    }
}
