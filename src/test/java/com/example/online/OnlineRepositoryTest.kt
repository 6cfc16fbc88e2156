/*
 * Plays two or three players against one another through OnlineRepository on the in-memory
 * Firebase. Covers sign-in and profiles, queue pairing, private rooms, move checks, whole games
 * with rating settlement, and forfeits with rematches. Each player is made by signing in
 * anonymously with Firebase and then through the repository. Most tests start from `roomMatch`, in
 * which a host creates a room and a second player joins it with a 1000 rating. Results are read
 * back through `observeMatch` and `getPlayerProfile`.
 */
package com.example.online

import com.example.engine.GameStatus
import com.example.engine.Player
import com.example.engine.UltimateTicTacToeEngine
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two players through OnlineRepository on the in-memory Firebase; every test makes fresh players. */
class OnlineRepositoryTest {
    private val repo = OnlineRepository()

    /** A new anonymous user, signed in through the repository (which makes its profile). */
    private suspend fun newPlayer(): String {
        Firebase.auth.signInAnonymously().await()
        // The repository's sign-in returns the uid of the user just signed in with Firebase and
        // makes that user's profile.
        return repo.signInAnonymously().getOrThrow()
    }

    private suspend fun match(id: String) = repo.observeMatch(id).first()!!

    private suspend fun roomMatch(): OnlineMatchModel {
        val host = newPlayer()
        val code = repo.createPrivateRoom(host).getOrThrow()
        return match(repo.joinPrivateRoom(code, newPlayer(), 1000).getOrThrow())
    }

    private suspend fun profile(uid: String) = repo.getPlayerProfile(uid)!!

    @Test
    fun signInMakesTheProfileOnceAndTheNameCanChange() = runBlocking {
        val uid = newPlayer()
        val made = profile(uid)
        // A new profile has the default name and a rating of 1000; the timestamps are copied over
        // because they are not known in advance.
        assertEquals(PlayerProfile(uid, "Player_${uid.take(5).uppercase()}", 1000, createdAt = made.createdAt, lastSeen = made.lastSeen), made)
        // The surrounding spaces are trimmed from the stored name.
        repo.updateDisplayName(uid, "  Zed ").getOrThrow()
        // Signing in again keeps the same uid and the changed name; only lastSeen moves.
        assertEquals(uid, repo.signInAnonymously().getOrThrow())
        assertEquals(made.copy(displayName = "Zed", lastSeen = profile(uid).lastSeen), profile(uid))
    }

    @Test
    fun quickMatchPairsTheWaitingPlayerWithTheNext() = runBlocking {
        var waiting: String
        // A non-empty result means the new player was paired with a leftover waiter, so players
        // are made until one is left waiting.
        do { waiting = newPlayer() } while (repo.joinQueue(waiting, 1000).getOrThrow().isNotEmpty()) // pairs any leftover waiter
        // The undispatched start subscribes at once, before the next player joins, so the match id
        // written for the waiter is seen.
        val told = async(start = CoroutineStart.UNDISPATCHED) { repo.observeQueue(waiting).first { !it.isNullOrEmpty() } }
        val next = newPlayer()
        val id = repo.joinQueue(next, 1000).getOrThrow()
        assertEquals(id, withTimeout(5000) { told.await() })
        val m = match(id)
        assertEquals(setOf(waiting, next), setOf(m.playerX, m.playerO))
        // The match records each player's rating at the time of joining.
        assertEquals(mapOf(waiting to 1000, next to 1000), m.ratings)
        assertEquals(id, repo.findActiveMatchForUser(waiting))
        assertEquals(id, repo.findActiveMatchForUser(next))
    }

    @Test
    fun privateRoomIsJoinedByCodeOnlyByAnotherPlayer() = runBlocking {
        val host = newPlayer()
        val guest = newPlayer()
        val code = repo.createPrivateRoom(host).getOrThrow()
        assertTrue(RoomCodeUtils.isValidCode(code))
        assertTrue(repo.joinPrivateRoom(code, host, 1000).isFailure)
        // Picks a well-formed code that differs from the real one.
        assertTrue(repo.joinPrivateRoom(if (code == "AAAAAA") "BBBBBB" else "AAAAAA", guest, 1000).isFailure)
        val id = repo.joinPrivateRoom(code.lowercase(), guest, 1000).getOrThrow()
        // The room document then points at the match created by the join.
        assertEquals(id, repo.observeRoom(code).first())
        assertEquals(setOf(host, guest), match(id).let { setOf(it.playerX, it.playerO) })
        // A third player is refused once the room has been joined.
        assertTrue(repo.joinPrivateRoom(code, newPlayer(), 1000).isFailure)
    }

    @Test
    fun onlyLegalMovesOnTurnChangeTheMatch() = runBlocking {
        val m = roomMatch()
        val id = m.matchId
        // A refused move must leave the stored match exactly as it was.
        suspend fun rejected(uid: String, br: Int, bc: Int, cr: Int, cc: Int) {
            val before = match(id)
            assertTrue(repo.makeOnlineMove(id, uid, br, bc, cr, cc).isFailure)
            assertEquals(before, match(id))
        }
        rejected(m.playerO, 1, 1, 0, 0)
        rejected("someone-else", 1, 1, 0, 0)
        repo.makeOnlineMove(id, m.playerX, 1, 1, 0, 0).getOrThrow()
        rejected(m.playerX, 0, 0, 1, 1)
        rejected(m.playerO, 2, 2, 1, 1) // the target board is (0,0)
        repo.makeOnlineMove(id, m.playerO, 0, 0, 1, 1).getOrThrow()
        rejected(m.playerX, 1, 1, 0, 0) // occupied
        val after = match(id)
        // Cells are stored as one 9x9 grid, indexed by row * 9 + column; X is 1 and O is 2. X's
        // cell (0,0) in board (1,1) is grid row 3, column 3.
        assertEquals(1, after.cells[(3 + 0) * 9 + (3 + 0)])
        assertEquals(2, after.cells[(0 + 1) * 9 + (0 + 1)])
        // O's cell (1,1) sends X to board index 4, the centre board, after two moves.
        assertEquals(listOf("X", 4, 2), listOf(after.turn, after.activeBoard, after.moveCount))
    }

    @Test
    fun aGamePlayedToItsEndKeepsEveryCellAndSettlesRatingsAndTallies() = runBlocking {
        val m = roomMatch()
        val engine = UltimateTicTacToeEngine()
        val random = Random(11)
        while (!engine.state.gameStatus.isEnded()) {
            val s = engine.state
            // Indexes are taken board by board here (it / 9 is the board, it % 9 the cell), while
            // the stored grid is read row by row below.
            val moves = (0 until 81).map { listOf(it / 27, it / 9 % 3, it / 3 % 3, it % 3) }
                .filter { (br, bc, cr, cc) -> s.isCellPlayable(br, bc, cr, cc) }
            val (br, bc, cr, cc) = moves[random.nextInt(moves.size)]
            val uid = if (s.currentTurn == Player.X) m.playerX else m.playerO
            repo.makeOnlineMove(m.matchId, uid, br, bc, cr, cc).getOrThrow()
            engine.makeMove(br, bc, cr, cc)
            val stored = match(m.matchId)
            for (i in 0 until 81) {
                val owner = engine.state.boardAt(i / 27, i % 9 / 3).cellAt(i / 9 % 3, i % 3)
                // An empty cell is stored as 0 and an owned cell as the owner's ordinal plus one.
                assertEquals("cell $i", owner?.let { it.ordinal + 1 } ?: 0, stored.cells[i])
            }
            // Rebuilding the engine state from the stored match must match the local engine after
            // every move.
            assertEquals(engine.state, OnlineRepository.restoreEngineState(stored))
        }
        val end = match(m.matchId)
        // With seed 11 the random game ends in a win for X.
        assertEquals(GameStatus.WON_X, engine.state.gameStatus) // this seed's game
        assertEquals(listOf("finished", "X"), listOf(end.status, end.winner))
        val winner = profile(m.playerX)
        val loser = profile(m.playerO)
        // Both players started at 1000, so the winner gets the win result and the loser the loss
        // result for that pair.
        assertEquals(RatingCalculator.calculate(1000, 1000, 1.0).newRating, winner.rating)
        assertEquals(RatingCalculator.calculate(1000, 1000, 0.0).newRating, loser.rating)
        assertEquals(listOf(1, 1, 0, 0), listOf(winner.games, winner.wins, winner.losses, winner.draws))
        assertEquals(listOf(1, 0, 1, 0), listOf(loser.games, loser.wins, loser.losses, loser.draws))
        assertNull(repo.findActiveMatchForUser(m.playerX))
    }

    @Test
    fun forfeitThenTwoRematchRequestsStartASwappedMatch() = runBlocking {
        val m = roomMatch()
        repo.forfeitMatch(m.matchId, m.playerX).getOrThrow()
        assertEquals(listOf("finished", "O"), match(m.matchId).let { listOf(it.status, it.winner) })
        val (winner, loser) = profile(m.playerO) to profile(m.playerX)
        // 1012 and 988 are the results for 1000 against 1000.
        assertEquals(listOf(1012, 1, 1), listOf(winner.rating, winner.games, winner.wins))
        assertEquals(listOf(988, 1, 1), listOf(loser.rating, loser.games, loser.losses))
        val board = repo.observeLeaderboard().first()
        // The leaderboard is ordered by rating, highest first.
        assertTrue(board.zipWithNext().all { (a, b) -> a.rating >= b.rating })
        assertTrue(winner in board)

        // The first request only records itself and returns no new match; the second creates it.
        assertNull(repo.requestRematch(m.matchId, m.playerX).getOrThrow())
        val newId = repo.requestRematch(m.matchId, m.playerO).getOrThrow()!!
        assertNotEquals(m.matchId, newId)
        assertEquals(newId, match(m.matchId).rematchMatchId)
        val next = match(newId)
        assertEquals(listOf(m.playerO, m.playerX, "active"), listOf(next.playerX, next.playerO, next.status))
        // The new match carries the ratings as settled by the forfeit.
        assertEquals(mapOf(m.playerO to 1012, m.playerX to 988), next.ratings)
        // The old match is finished, so the loser's active match is now the new one.
        assertEquals(newId, repo.findActiveMatchForUser(m.playerX))
    }
}
