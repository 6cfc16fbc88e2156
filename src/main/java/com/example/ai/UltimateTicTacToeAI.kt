/*
 * Chooses a move for the computer player in Ultimate Tic-Tac-Toe by trying candidate moves through
 * UltimateTicTacToeEngine.applyMove on the given state and reading the Accepted result that comes
 * back. computeMove returns null for ended or moveless games, gathers candidates with
 * getLegalMoves, then picks a strategy by difficulty. Easy and medium run ordered single-move
 * checks, and medium also scores each move against one opponent reply. Hard runs a timed
 * iterative-deepening negamax search with alpha-beta pruning. The only state kept between calls is
 * the injected Random, which supplies fallback moves and scoring noise.
 */
package com.example.ai

import com.example.engine.MoveResult
import com.example.engine.Player
import com.example.engine.SmallBoardStatus
import com.example.engine.UltimateGameState
import com.example.engine.UltimateTicTacToeEngine
import com.example.settings.CpuDifficulty
import kotlin.random.Random

/**
 * Passing a seeded Random makes the easy and medium choices repeatable, because their only other
 * input is the state.
 */
class UltimateTicTacToeAI(private val random: Random = Random.Default) {

    /**
     * Calculates the best move for the specified [aiPlayer] on [state] under [difficulty].
     *
     * @param state The current board state.
     * @param difficulty CPU difficulty level.
     * @param aiPlayer Which token the AI represents (X or O).
     * @return The chosen move, or null if the game has ended or no legal moves exist.
     */
    fun computeMove(
        state: UltimateGameState,
        difficulty: CpuDifficulty,
        aiPlayer: Player
    ): AIMove? {
        if (state.gameStatus.isEnded()) return null
        val legalMoves = getLegalMoves(state)
        // A game not marked ended can still reach this point with no empty cell on any playable
        // board, and null reports that case too.
        if (legalMoves.isEmpty()) return null

        // The when covers every CpuDifficulty, and each branch receives a non-empty legalMoves
        // list, so a non-null move always comes back once this line is reached.
        return when (difficulty) {
            CpuDifficulty.EASY -> computeEasyMove(state, legalMoves, aiPlayer)
            CpuDifficulty.MEDIUM -> computeMediumMove(state, legalMoves, aiPlayer)
            CpuDifficulty.HARD -> computeHardMove(state, legalMoves, aiPlayer)
        }
    }

    /**
     * Fetches all currently legal moves for [state], restricted to the active board when there is one.
     */
    fun getLegalMoves(state: UltimateGameState): List<AIMove> {
        // Moves are collected in row-major order: board row, board column, cell row, then cell
        // column. The easy and medium passes scan in this order, so among equally good moves the
        // first one found is chosen.
        val moves = mutableListOf<AIMove>()
        if (state.gameStatus.isEnded()) return moves

        val activeBoardRow = state.activeBoard?.row
        val activeBoardCol = state.activeBoard?.col

        // With an active board, each range narrows to that one index, so only that sub-board is
        // scanned. For example, an activeBoard at (2,0) yields only moves with boardRow 2 and
        // boardCol 0. With no active board, all nine boards are scanned.
        val boardRowsToSearch = if (activeBoardRow != null) listOf(activeBoardRow) else (0..2)
        val boardColsToSearch = if (activeBoardCol != null) listOf(activeBoardCol) else (0..2)

        for (br in boardRowsToSearch) {
            for (bc in boardColsToSearch) {
                // Boards the state reports as unplayable are skipped whole, and inside a playable
                // board a cell counts as legal only when cellAt returns null.
                if (state.isBoardPlayable(br, bc)) {
                    val boardState = state.boardAt(br, bc)
                    for (cr in 0..2) {
                        for (cc in 0..2) {
                            if (boardState.cellAt(cr, cc) == null) {
                                moves.add(AIMove(br, bc, cr, cc))
                            }
                        }
                    }
                }
            }
        }

        // Fallback: if no moves were assigned inside target sub-board (which is closed or full), allow searching all boards
        if (moves.isEmpty() && activeBoardRow != null) {
            // This scans all nine boards ignoring the target, and because moves is empty at this
            // point, no move can be added twice.
            for (br in 0..2) {
                for (bc in 0..2) {
                    if (!state.boardAt(br, bc).isClosed()) {
                        val boardState = state.boardAt(br, bc)
                        for (cr in 0..2) {
                            for (cc in 0..2) {
                                if (boardState.cellAt(cr, cc) == null) {
                                    moves.add(AIMove(br, bc, cr, cc))
                                }
                            }
                        }
                    }
                }
            }
        }

        // The list is empty only for an ended game, or when no playable board has an empty cell.
        return moves
    }

    // -----------------------------------------------------------------
    // Easy CPU: Greedy tactical heuristic
    // -----------------------------------------------------------------
    private fun computeEasyMove(
        state: UltimateGameState,
        legalMoves: List<AIMove>,
        aiPlayer: Player
    ): AIMove {
        // 1. Win the game outright if possible
        for (move in legalMoves) {
            // Every candidate is tried against the same input state, and candidates the engine
            // does not accept are skipped.
            val result = UltimateTicTacToeEngine.applyMove(
                state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                if (result.newState.gameStatus.winnerOrNull() == aiPlayer) {
                    return move
                }
            }
        }

        // 2. Board capture if possible
        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                // boardStatusAfterMove is the status of the sub-board just played in, so this test
                // matches a move that wins that small board even when the whole game goes on.
                if (result.moveRecord.boardStatusAfterMove.winnerOrNull() == aiPlayer) {
                    return move
                }
            }
        }

        // 3. Block opponent's capture if possible
        val opponent = aiPlayer.opponent()
        // The opponent's move is simulated on the cells the AI could play. A cell where the
        // opponent would win the game or capture a sub-board is taken by the AI so the opponent
        // cannot use it.
        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state.copy(currentTurn = opponent), opponent, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                if (result.newState.gameStatus.winnerOrNull() == opponent ||
                    result.moveRecord.boardStatusAfterMove.winnerOrNull() == opponent
                ) {
                    return move
                }
            }
        }

        // 4. Random move
        return legalMoves.random(random)
    }

    // -----------------------------------------------------------------
    // Medium CPU: Shallow lookahead heuristic & fail-safe blocking
    // -----------------------------------------------------------------
    private fun computeMediumMove(
        state: UltimateGameState,
        legalMoves: List<AIMove>,
        aiPlayer: Player
    ): AIMove {
        // 1. Win outright
        for (move in legalMoves) {
            // Steps 1 to 3 are the same ordered checks the easy level uses, so medium only behaves
            // differently when none of them finds a move.
            val result = UltimateTicTacToeEngine.applyMove(
                state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                if (result.newState.gameStatus.winnerOrNull() == aiPlayer) {
                    return move
                }
            }
        }

        // 2. Capture board
        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                if (result.moveRecord.boardStatusAfterMove.winnerOrNull() == aiPlayer) {
                    return move
                }
            }
        }

        // 3. Immediate block
        val opponent = aiPlayer.opponent()
        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state.copy(currentTurn = opponent), opponent, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                if (result.newState.gameStatus.winnerOrNull() == opponent ||
                    result.moveRecord.boardStatusAfterMove.winnerOrNull() == opponent
                ) {
                    return move
                }
            }
        }

        // 4. Tactical filtering & scoring: favor center, avoid giving opponent win
        var bestMove = legalMoves.random(random)
        // bestMove starts as a random legal move, so a result exists even if no candidate is
        // Accepted, and Int.MIN_VALUE lets the first scored candidate replace it.
        var bestScore = Int.MIN_VALUE

        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                val newState = result.newState
                // Example: a corner move that captures nothing and sends the opponent to a board
                // it cannot capture scores 15 plus noise of 0 to 11. The same move with a
                // capturing reply available scores 15 - 120 plus noise.
                var score = 0

                // Score: Win local board
                if (result.moveRecord.boardStatusAfterMove.winnerOrNull() == aiPlayer) {
                    score += 150
                }

                // Score: Strategic positioning (centre/corners)
                when {
                    move.cellRow == 1 && move.cellCol == 1 -> score += 25
                    // mod(2) == 0 on both coordinates picks the four corners, where each index is
                    // 0 or 2. The centre is matched on the line above and gets only its 25.
                    move.cellRow.mod(2) == 0 && move.cellCol.mod(2) == 0 -> score += 15
                }

                // Score: Inspect if move lets the opponent capture the board it is sent to
                val targetBoard = newState.boardAt(move.cellRow, move.cellCol)
                // The played cell's coordinates name the sub-board the opponent is sent to next,
                // so that board is the one inspected.
                if (!targetBoard.isClosed()) {
                    // The moves returned for newState can lie on any board, so only the replies
                    // whose board matches the target are simulated.
                    val legalOpponentMoves = getLegalMoves(newState)
                    var allowsFreeWin = false
                    for (opponentMove in legalOpponentMoves) {
                        if (opponentMove.boardRow == move.cellRow && opponentMove.boardCol == move.cellCol) {
                            val opponentResult = UltimateTicTacToeEngine.applyMove(
                                newState, opponent, opponentMove.boardRow, opponentMove.boardCol, opponentMove.cellRow, opponentMove.cellCol
                            )
                            if (opponentResult is MoveResult.Accepted) {
                                if (opponentResult.moveRecord.boardStatusAfterMove.winnerOrNull() == opponent) {
                                    allowsFreeWin = true
                                    break
                                }
                            }
                        }
                    }
                    // One capturing reply is enough to apply the -120 penalty, which outweighs the
                    // 25 centre bonus but not the 150 capture bonus.
                    if (allowsFreeWin) {
                        score -= 120
                    }
                } else {
                    score += 60 // The board the opponent is sent to is closed
                }

                // Add noise/randomness to prevent absolute predictability
                score += random.nextInt(12)

                // The strict comparison keeps the earlier move on a tie, so an equal later score
                // never replaces it.
                if (score > bestScore) {
                    bestScore = score
                    bestMove = move
                }
            }
        }
        return bestMove
    }

    // -----------------------------------------------------------------
    // Hard CPU: Negamax with Alpha-Beta Pruning & Iterative Deepening
    // -----------------------------------------------------------------
    private fun computeHardMove(
        state: UltimateGameState,
        legalMoves: List<AIMove>,
        aiPlayer: Player
    ): AIMove {
        // All deadline checks measure from this single start value, so the 520 ms budget covers
        // every depth together rather than each depth separately.
        val startTime = System.currentTimeMillis()
        val timeoutMs = 520L
        // This random move is returned if not even depth 1 produces an Accepted move before the
        // deadline.
        var bestFoundMove: AIMove = legalMoves.random(random)
        
        // Iterative deepening depth cap, lower when there are many moves
        val maxDepth = when {
            // Example: the opening position has 81 legal moves, so the search stops after depth 3.
            // With 12 moves it reaches depth 4, and with 10 or fewer it reaches depth 5.
            legalMoves.size > 25 -> 3
            legalMoves.size > 10 -> 4
            else -> 5
        }

        for (depth in 1..maxDepth) {
            // The deadline is checked before each depth and before each root move, and negamax
            // checks it at every node, returning a static evaluation once time is up.
            if (System.currentTimeMillis() - startTime > timeoutMs) break

            var bestMoveAtDepth: AIMove? = null
            var bestScoreAtDepth = Int.MIN_VALUE
            // Alpha resets at each depth while beta stays fixed. The bounds of ±1000000 lie
            // outside every terminal score, which is at most 100000 plus the depth bonus.
            var alpha = -1000000
            val beta = 1000000

            // Sort moves using quick heuristic to maximize alpha-beta pruning efficiency
            val sortedMoves = legalMoves.sortedByDescending {
                // The ordering score depends only on the root state, so every depth gets the same
                // order, and the stable sort keeps getLegalMoves order among ties.
                quickMoveHeuristic(state, it, aiPlayer)
            }

            for (move in sortedMoves) {
                if (System.currentTimeMillis() - startTime > timeoutMs) break
                val result = UltimateTicTacToeEngine.applyMove(
                    state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
                )
                if (result is MoveResult.Accepted) {
                    // The child position is scored with the opponent to move, and the result is
                    // negated, with the window (-beta, -alpha) flipped the same way.
                    val score = -negamax(
                        result.newState,
                        depth - 1,
                        -beta,
                        -alpha,
                        aiPlayer.opponent(),
                        aiPlayer,
                        startTime,
                        timeoutMs
                    )
                    if (score > bestScoreAtDepth) {
                        bestScoreAtDepth = score
                        bestMoveAtDepth = move
                    }
                    // Raising alpha lets the search cut off later root moves once they cannot beat
                    // the best score found so far.
                    if (score > alpha) {
                        alpha = score
                    }
                }
            }

            // Keep the best move found at this depth, even if the search was cut short
            if (bestMoveAtDepth != null) {
                bestFoundMove = bestMoveAtDepth
            }
        }

        return bestFoundMove
    }

    /**
     * Scores a position by recursive search, where turnPlayer is the player to move and sets the
     * viewpoint for terminal and static scores. depth counts the plies still to search,
     * and each level negates its children's scores and narrows the alpha-beta window it passes
     * down.
     */
    private fun negamax(
        state: UltimateGameState,
        depth: Int,
        alpha: Int,
        beta: Int,
        turnPlayer: Player,
        aiPlayer: Player,
        startTime: Long,
        timeoutMs: Long
    ): Int {
        var currentAlpha = alpha
        // 1. Terminal State check
        if (state.gameStatus.isEnded()) {
            val winner = state.gameStatus.winnerOrNull()
            // Example: a loss for the player to move reached with depth 3 left scores -100300, and
            // one with depth 1 left scores -100100, so once negated faster wins rank higher.
            // Losses reached sooner score further below zero.
            return when (winner) {
                turnPlayer -> 100000 + (depth * 100) // Player to move wins: prefer shorter wins
                null -> 0 // Draw
                else -> -100000 - (depth * 100)    // Player to move loses
            }
        }

        // 2. Time/Depth cutoff
        if (depth <= 0 || System.currentTimeMillis() - startTime > timeoutMs) {
            // Once the deadline has passed, every deeper call returns here, so the whole search
            // unwinds quickly.
            return evaluateState(state, turnPlayer)
        }

        val legalMoves = getLegalMoves(state)
        if (legalMoves.isEmpty()) {
            return evaluateState(state, turnPlayer)
        }

        var bestScore = Int.MIN_VALUE

        for (move in legalMoves) {
            val result = UltimateTicTacToeEngine.applyMove(
                state, turnPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
            )
            if (result is MoveResult.Accepted) {
                val score = -negamax(
                    result.newState,
                    depth - 1,
                    -beta,
                    -currentAlpha,
                    turnPlayer.opponent(),
                    aiPlayer,
                    startTime,
                    timeoutMs
                )
                bestScore = maxOf(bestScore, score)
                currentAlpha = maxOf(currentAlpha, score)
                // When alpha reaches beta, the parent already has a better alternative, so the
                // remaining sibling moves are not searched.
                if (currentAlpha >= beta) {
                    return bestScore // Alpha-Beta cutoff
                }
            }
        }
        return bestScore
    }

    /**
     * Gives a cheap ordering score for the root: 200 for capturing a local board and 40 for the
     * centre cell, so a centre move that also captures ranks 240, and rejected moves score 0.
     */
    private fun quickMoveHeuristic(state: UltimateGameState, move: AIMove, aiPlayer: Player): Int {
        val result = UltimateTicTacToeEngine.applyMove(
            state, aiPlayer, move.boardRow, move.boardCol, move.cellRow, move.cellCol
        )
        if (result !is MoveResult.Accepted) return 0
        var score = 0
        if (result.moveRecord.boardStatusAfterMove.winnerOrNull() == aiPlayer) {
            score += 200
        }
        if (move.cellRow == 1 && move.cellCol == 1) {
            score += 40
        }
        return score
    }

    /**
     * Evaluates the game state from [aiPlayer]'s perspective.
     */
    private fun evaluateState(state: UltimateGameState, aiPlayer: Player): Int {
        // Adds up one score per sub-board across all nine, so captures dominate: each captured
        // board counts ±1200. Example: two boards won by the AI and one won by the opponent give
        // 1200 before the open boards are counted.
        val opponent = aiPlayer.opponent()
        var score = 0

        // Iterate over miniboards to evaluate partial board wins
        for (boardRow in state.boards) {
            for (board in boardRow) {
                val status = board.status
                
                var boardScore = 0
                when (status) {
                    SmallBoardStatus.WON_X -> {
                        boardScore = if (aiPlayer == Player.X) 1200 else -1200
                    }
                    SmallBoardStatus.WON_O -> {
                        boardScore = if (aiPlayer == Player.O) 1200 else -1200
                    }
                    SmallBoardStatus.DRAW -> {
                        // A drawn board adds 100 whichever player the AI is.
                        boardScore = 100
                    }
                    SmallBoardStatus.OPEN -> {
                        // Partial board evaluation: weight each mark by its cell position
                        var aiCountsOnBoard = 0
                        var oppCountsOnBoard = 0

                        for (r in 0..2) {
                            for (c in 0..2) {
                                val cellPlayer = board.cellAt(r, c)
                                // The centre is worth 30, corners 15 and edges 10. Example: the AI
                                // on the centre and one corner against the opponent on two edges
                                // gives 45 - 20 = 25.
                                val posScore = when {
                                    r == 1 && c == 1 -> 30
                                    r % 2 == 0 && c % 2 == 0 -> 15
                                    else -> 10
                                }
                                if (cellPlayer == aiPlayer) {
                                    aiCountsOnBoard += posScore
                                } else if (cellPlayer == opponent) {
                                    oppCountsOnBoard += posScore
                                }
                            }
                        }
                        // Empty cells add nothing, so an open board with no marks scores 0.
                        boardScore = aiCountsOnBoard - oppCountsOnBoard
                    }
                }
                score += boardScore
            }
        }
        return score
    }
}
