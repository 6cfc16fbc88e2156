/*
 * Connects the game to Firebase: anonymous sign-in with a player profile, a leaderboard, pairing
 * through an open queue or a private room code, and live play on a shared match document. Both
 * pairing paths end with a transaction that writes the match and stores its id where the waiting
 * player listens, through observeQueue or observeRoom. Each move rebuilds the engine state from
 * the match document, lets the engine judge it, and writes the result back in one transaction. A
 * finished game also updates both players' rating and counters.
 */
package com.example.online

import com.example.engine.GameStatus
import com.example.engine.GridCoord
import com.example.engine.MoveRecord
import com.example.engine.MoveResult
import com.example.engine.Player
import com.example.engine.SmallBoardState
import com.example.engine.SmallBoardStatus
import com.example.engine.UltimateGameState
import com.example.engine.UltimateTicTacToeEngine
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.firestore
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds no game state of its own; every call reads or writes Firestore, so several instances see
 * the same data.
 */
class OnlineRepository {

    private val db = Firebase.firestore
    private val auth = Firebase.auth

    /**
     * Returns the currently signed-in Firebase user's uid, or null.
     */
    fun getCurrentUid(): String? = auth.currentUser?.uid

    /**
     * Signs in anonymously; creates a player profile if it doesn't exist.
     */
    suspend fun signInAnonymously(): Result<String> = runCatching {
        // An already signed-in user is reused, so calling this again does not create a second
        // anonymous account.
        val user = auth.currentUser ?: auth.signInAnonymously().await().user
        val uid = user?.uid ?: throw IllegalStateException("Anonymous sign-in failed")

        val playerRef = db.collection("players").document(uid)
        val snapshot = playerRef.get().await()

        if (!snapshot.exists()) {
            // Example: a uid starting "ab12c" gives the name "Player_AB12C".
            val defaultName = "Player_${uid.take(5).uppercase()}"
            val profile = PlayerProfile(
                uid = uid,
                displayName = defaultName,
                createdAt = System.currentTimeMillis(),
                lastSeen = System.currentTimeMillis()
            )
            playerRef.set(profile).await()
        } else {
            // An existing profile keeps its name and stats; only the lastSeen time changes.
            playerRef.update("lastSeen", System.currentTimeMillis()).await()
        }
        uid
    }

    /**
     * Gets the player profile.
     */
    suspend fun getPlayerProfile(uid: String): PlayerProfile? = runCatching {
        // A missing document yields null from toObject, and any failure is turned into null as
        // well, so callers cannot tell the two apart.
        val doc = db.collection("players").document(uid).get().await()
        doc.toObject(PlayerProfile::class.java)
    }.getOrNull()

    /**
     * Updates the player's display name.
     */
    suspend fun updateDisplayName(uid: String, newName: String): Result<Unit> = runCatching {
        // The name is trimmed before storing; a Firestore update fails if the player document does
        // not exist, and the failure is returned in the Result.
        db.collection("players").document(uid).update("displayName", newName.trim()).await()
    }

    /**
     * Fetches leaderboard players sorted by rating descending.
     */
    fun observeLeaderboard(): Flow<List<PlayerProfile>> = callbackFlow {
        // Emits the top 50 players by rating each time the result set changes, until the collector
        // stops and awaitClose removes the listener.
        val reg = db.collection("players")
            .orderBy("rating", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    // An error is sent as an empty list, so a collector sees the same value for a
                    // failed query and an empty leaderboard.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snapshot?.documents?.mapNotNull { 
                    it.toObject(PlayerProfile::class.java) 
                } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    // --- MATCHMAKING QUEUE ---

    /**
     * Joins the global quick-match queue.
     * Returns the matchId if paired instantly, or empty string if in queue.
     */
    suspend fun joinQueue(uid: String, rating: Int): Result<String> = runCatching {
        // 1. Check if user is already in queue/has active pairing
        val queueDoc = db.collection("queue").document(uid).get().await()
        if (queueDoc.exists() && queueDoc.getString("status") == "waiting") {
            val matchId = queueDoc.getString("matchId")
            if (!matchId.isNullOrEmpty()) {
                return@runCatching matchId // Already paired
            }
        }

        // 2. Query waiting opponents
        val waitingDocs = db.collection("queue")
            .whereEqualTo("status", "waiting")
            .limit(5)
            .get()
            .await()
            .documents

        // The query can return the caller's own waiting entry, so it is skipped here; up to five
        // entries are examined.
        val foundOpponent = waitingDocs.firstOrNull { it.id != uid }

        if (foundOpponent == null) {
            // No matches available. Add self to queue.
            val queueEntry = mapOf(
                "uid" to uid,
                "rating" to rating,
                "createdAt" to System.currentTimeMillis(),
                "matchId" to null,
                "status" to "waiting"
            )
            // An empty string tells the caller it is now waiting; it should then watch
            // observeQueue for the matchId an opponent writes.
            db.collection("queue").document(uid).set(queueEntry).await()
            return@runCatching ""
        } else {
            // Opponent matched! Pair them up.
            val opponentId = foundOpponent.id
            // The opponent's rating comes from their queue entry, falling back to 1000 when the
            // field is missing.
            val opponentRating = foundOpponent.getLong("rating")?.toInt() ?: 1000
            val matchId = UUID.randomUUID().toString()

            // Assign sides randomly
            val isUserX = System.currentTimeMillis() % 2 == 0L
            val playerX = if (isUserX) uid else opponentId
            val playerO = if (isUserX) opponentId else uid

            // Fetch Display names
            val nameX = getPlayerProfile(playerX)?.displayName ?: "Player X"
            val nameO = getPlayerProfile(playerO)?.displayName ?: "Player O"

            // Names are keyed by the assigned sides, ratings and presence by the two uids; rating
            // updates later read this ratings map, not the player documents.
            val match = OnlineMatchModel(
                matchId = matchId,
                playerX = playerX,
                playerO = playerO,
                names = mapOf(playerX to nameX, playerO to nameO),
                ratings = mapOf(uid to rating, opponentId to opponentRating),
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                presence = mapOf(uid to System.currentTimeMillis(), opponentId to System.currentTimeMillis())
            )

            // The opponent's queue entry is read again inside the transaction; if it was deleted
            // or already matched, the status is not "waiting", the throw fails the transaction and
            // nothing is written.
            db.runTransaction { tx ->
                // Another player may have paired the opponent since the query
                if (tx.get(db.collection("queue").document(opponentId)).getString("status") != "waiting") {
                    throw IllegalStateException("Opponent already matched")
                }
                // Create starting match
                tx.set(db.collection("matches").document(matchId), match)
                // Update opponent's queue doc
                tx.update(db.collection("queue").document(opponentId), 
                    mapOf("status" to "matched", "matchId" to matchId))
                // Write our queue doc as matched
                tx.set(db.collection("queue").document(uid), 
                    mapOf("uid" to uid, "rating" to rating, "createdAt" to System.currentTimeMillis(), "status" to "matched", "matchId" to matchId))
            }.await()

            return@runCatching matchId
        }
    }

    /**
     * Removes player from queue.
     */
    suspend fun leaveQueue(uid: String) {
        // Failures are swallowed, so a delete that did not reach the server leaves the queue entry
        // in place without telling the caller.
        runCatching {
            db.collection("queue").document(uid).delete().await()
        }
    }

    /**
     * Observes queue doc of the waiting player to detect when matched by opponent.
     */
    fun observeQueue(uid: String): Flow<String?> = callbackFlow { // Returns matchId
        // Emits the matchId field on every change; it stays null while waiting and also comes
        // through as null when the snapshot is null after an error.
        val reg = db.collection("queue").document(uid)
            .addSnapshotListener { snapshot, _ ->
                trySend(snapshot?.getString("matchId"))
            }
        awaitClose { reg.remove() }
    }

    // --- PRIVATE ROOM CODE ---

    /**
     * Creates a private game room with a generated code.
     */
    suspend fun createPrivateRoom(uid: String): Result<String> = runCatching {
        var code = RoomCodeUtils.generateCode()
        // Verify code availability
        var verified = false
        var attempts = 0
        // Up to five fresh codes are tried when the drawn one is already a room document; the loop
        // stops at the first unused code.
        while (!verified && attempts < 5) {
            val roomDoc = db.collection("rooms").document(code).get().await()
            if (!roomDoc.exists()) {
                verified = true
            } else {
                code = RoomCodeUtils.generateCode()
                attempts++
            }
        }

        val room = mapOf(
            "code" to code,
            "hostUid" to uid,
            "matchId" to null,
            "createdAt" to System.currentTimeMillis(),
            "status" to "waiting"
        )
        // The room is written with status "waiting" and no matchId; the host then follows
        // observeRoom until a joiner fills in matchId.
        db.collection("rooms").document(code).set(room).await()
        code
    }

    /**
     * Joins a room code. Creates a match, and updates the host's room info.
     */
    suspend fun joinPrivateRoom(code: String, uid: String, rating: Int): Result<String> = runCatching {
        // Codes are uppercased on every lookup, so a joiner may type them in any case.
        val roomDoc = db.collection("rooms").document(code.uppercase()).get().await()
        if (!roomDoc.exists() || roomDoc.getString("status") != "waiting") {
            throw IllegalArgumentException("Room not found or already started")
        }
        val hostUid = roomDoc.getString("hostUid") ?: throw IllegalStateException("Invalid host")
        // Lets the host re-enter the flow: once an opponent has joined, the host gets the stored
        // matchId back instead of an error.
        if (hostUid == uid) {
            // The host cannot join their own room; return the existing matchId if an opponent already joined.
            val existingMatch = roomDoc.getString("matchId")
            if (!existingMatch.isNullOrEmpty()) {
                return@runCatching existingMatch
            }
            throw IllegalArgumentException("Cannot join your own room before opponent joins")
        }

        // Found opponent, create match!
        val matchId = roomDoc.getString("matchId") ?: UUID.randomUUID().toString()
        
        // The host's rating is read from their profile, defaulting to 1000, while the joiner's
        // rating is the value passed in.
        val hostProfile = getPlayerProfile(hostUid)
        val hostRating = hostProfile?.rating ?: 1000
        
        // Sides follow the same even-millisecond rule as the queue: even makes the host X.
        val isHostX = System.currentTimeMillis() % 2 == 0L
        val playerX = if (isHostX) hostUid else uid
        val playerO = if (isHostX) uid else hostUid
        
        val nameX = getPlayerProfile(playerX)?.displayName ?: "Host"
        val nameO = getPlayerProfile(playerO)?.displayName ?: "Joiner"

        val match = OnlineMatchModel(
            matchId = matchId,
            playerX = playerX,
            playerO = playerO,
            names = mapOf(playerX to nameX, playerO to nameO),
            ratings = mapOf(hostUid to hostRating, uid to rating),
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            presence = mapOf(uid to System.currentTimeMillis(), hostUid to System.currentTimeMillis())
        )

        // The room is read again inside the transaction so two joiners cannot both start it; the
        // loser sees a status other than "waiting" and gets the IllegalArgumentException.
        db.runTransaction { tx ->
            val docRef = db.collection("rooms").document(code.uppercase())
            val room = tx.get(docRef)
            if (room.getString("status") != "waiting") throw IllegalArgumentException("Room not found or already started")
            val currentMatchId = room.getString("matchId") ?: matchId
            tx.set(db.collection("matches").document(currentMatchId), match)
            // Setting status to "started" closes the room to later joiners and hands the host the
            // matchId through observeRoom.
            tx.update(docRef, mapOf("status" to "started", "matchId" to currentMatchId))
        }.await()

        return@runCatching matchId
    }

    /**
     * Observes room document to get matchId instantly when joined by opponent.
     */
    fun observeRoom(code: String): Flow<String?> = callbackFlow {
        val reg = db.collection("rooms").document(code.uppercase())
            .addSnapshotListener { snapshot, _ ->
                trySend(snapshot?.getString("matchId"))
            }
        awaitClose { reg.remove() }
    }

    // --- LIVE MATCH OPERATIONS ---

    /**
     * Listens to real-time changes in a match document.
     */
    fun observeMatch(matchId: String): Flow<OnlineMatchModel?> = callbackFlow {
        // Emits the decoded match on every change; a deleted document or a listener error gives
        // null.
        val reg = db.collection("matches").document(matchId)
            .addSnapshotListener { snapshot, _ ->
                trySend(snapshot?.toObject(OnlineMatchModel::class.java))
            }
        awaitClose { reg.remove() }
    }

    /**
     * Updates presence timestamp to indicate player is active in match.
     */
    suspend fun updatePresence(matchId: String, uid: String) {
        runCatching {
            // The dotted path updates only this player's entry inside the presence map and leaves
            // the other player's timestamp untouched.
            db.collection("matches").document(matchId).update("presence.$uid", System.currentTimeMillis()).await()
        }
    }

    /**
     * Gets current active match for the user.
     */
    suspend fun findActiveMatchForUser(uid: String): String? = runCatching {
        // Looks for an active match with the user as X first, then as O, and returns the first id
        // found; any failure returns null.
        val snapX = db.collection("matches")
            .whereEqualTo("playerX", uid)
            .whereEqualTo("status", "active")
            .limit(1)
            .get()
            .await()
        if (!snapX.isEmpty) return@runCatching snapX.documents[0].id

        val snapO = db.collection("matches")
            .whereEqualTo("playerO", uid)
            .whereEqualTo("status", "active")
            .limit(1)
            .get()
            .await()
        if (!snapO.isEmpty) return@runCatching snapO.documents[0].id
        
        null
    }.getOrNull()

    // --- FIREBASE TRANSACTION MOVE ---

    /**
     * Submits a move using a Firestore Transaction.
     * Validates turn, rules, square legality, and winner states. Updates database.
     */
    suspend fun makeOnlineMove(
        matchId: String,
        uid: String,
        boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int
    ): Result<Unit> = runCatching {
        // All checks and writes run on one read of the match document, so two moves sent at once
        // cannot both be applied to the same position.
        db.runTransaction { transaction ->
            val matchRef = db.collection("matches").document(matchId)
            val snapshot = transaction.get(matchRef)
            if (!snapshot.exists()) throw IllegalStateException("Match not found")

            val match = snapshot.toObject(OnlineMatchModel::class.java)
                ?: throw IllegalStateException("Invalid match")

            if (match.status != "active") {
                throw IllegalStateException("Match is not active")
            }

            // A uid that is neither player is refused before the turn check, so spectators cannot
            // move even on a matching turn.
            val playerSymbol = when (uid) {
                match.playerX -> "X"
                match.playerO -> "O"
                else -> throw IllegalStateException("Not a participant")
            }

            if (match.turn != playerSymbol) {
                throw IllegalStateException("Not your turn")
            }

            // Re-construct engine state
            val currentState = restoreEngineState(match)
            val player = if (playerSymbol == "X") Player.X else Player.O

            // Try applying the move using our authoritative engine!
            val result = UltimateTicTacToeEngine.applyMove(currentState, player, boardRow, boardCol, cellRow, cellCol)

            // A rejected move throws below, which fails the transaction so the stored position
            // stays as it was.
            if (result is MoveResult.Accepted) {
                // Write changes
                val newState = result.newState
                val cellsArray = serializeCells(newState)
                val boardWinsArray = serializeBoardWinners(newState)
                val activeBoardVal = serializeActiveBoard(newState.activeBoard)
                val newTurn = if (newState.currentTurn == Player.X) "X" else "O"

                // lastMove stores flat indices: board (2, 1) becomes 7 and cell (0, 2) becomes 2;
                // restoreEngineState turns them back with division and remainder by 3.
                val updateData = mutableMapOf<String, Any>(
                    "cells" to cellsArray,
                    "boardWinners" to boardWinsArray,
                    "activeBoard" to activeBoardVal,
                    "turn" to newTurn,
                    "moveCount" to newState.moveCount,
                    "lastMoveAt" to System.currentTimeMillis(),
                    "lastMove" to mapOf(
                        "board" to (boardRow * 3 + boardCol),
                        "cell" to (cellRow * 3 + cellCol),
                        "by" to playerSymbol
                    ),
                    "presence.$uid" to System.currentTimeMillis()
                )

                // The winner and winning line are only written once the engine reports an ended
                // game; a game still in progress leaves both fields unchanged.
                if (newState.gameStatus.isEnded()) {
                    updateData["status"] = "finished"
                    val winnerStr = when (newState.gameStatus) {
                        GameStatus.WON_X -> "X"
                        GameStatus.WON_O -> "O"
                        GameStatus.DRAW -> "draw"
                        else -> null
                    }
                    if (winnerStr != null) {
                        updateData["winner"] = winnerStr
                    }
                    newState.winningMacroLine?.let { line ->
                        updateData["winLine"] = line.coords.map { it.row * 3 + it.col }
                    }

                    // Award rating changes
                    applyRatingsAndStats(transaction, match, newState.gameStatus)
                }

                transaction.update(matchRef, updateData)
            } else {
                throw IllegalArgumentException("Invalid move according to rules")
            }
        }.await()
    }

    /**
     * Resigns match.
     */
    suspend fun forfeitMatch(matchId: String, uid: String): Result<Unit> = runCatching {
        // A missing, undecodable or already finished match ends the transaction quietly, so the
        // Result is a success even though nothing changed.
        db.runTransaction { transaction ->
            val matchRef = db.collection("matches").document(matchId)
            val snapshot = transaction.get(matchRef)
            if (!snapshot.exists()) return@runTransaction
            val match = snapshot.toObject(OnlineMatchModel::class.java) ?: return@runTransaction

            if (match.status != "active") return@runTransaction

            // The winner is the other side: X resigning gives "O".
            val winnerSym = when (uid) {
                match.playerX -> "O"
                match.playerO -> "X"
                else -> throw IllegalStateException("Not a participant")
            }

            val update = mapOf(
                "status" to "finished",
                "winner" to winnerSym,
                "lastMoveAt" to System.currentTimeMillis()
            )

            // Placed before the match update because it reads the player documents, and all reads
            // must precede writes in a transaction.
            applyForfeitRatings(transaction, match, winnerSym)
            transaction.update(matchRef, update)
        }.await()
    }

    /**
     * Requests a rematch.
     */
    suspend fun requestRematch(matchId: String, uid: String): Result<String?> = runCatching {
        // Set inside the transaction body; Firestore may run that body more than once, so the
        // value left is the one from the run that committed.
        var newMatchId: String? = null
        db.runTransaction { transaction ->
            val matchRef = db.collection("matches").document(matchId)
            val snapshot = transaction.get(matchRef)
            if (!snapshot.exists()) return@runTransaction
            val match = snapshot.toObject(OnlineMatchModel::class.java) ?: return@runTransaction

            // Marks the caller's approval on a copy so the both-approved check sees it before it
            // is written below.
            val updatedRematch = match.rematch.toMutableMap()
            updatedRematch[uid] = true

            // If both approved rematch, swap sides and create new match!
            val pX = match.playerX
            val pO = match.playerO
            // A new match is made only when both uids are marked true; until then only the
            // caller's flag is stored and null is returned.
            if (updatedRematch[pX] == true && updatedRematch[pO] == true) {
                val newId = UUID.randomUUID().toString()
                newMatchId = newId
                
                // Swap sides
                val next = OnlineMatchModel(
                    matchId = newId,
                    playerX = pO,
                    playerO = pX,
                    names = match.names,
                    ratings = listOf(pX, pO).associateWith { transaction.get(db.collection("players").document(it)).getLong("rating")?.toInt() ?: 1000 },
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis(),
                    presence = mapOf(pX to System.currentTimeMillis(), pO to System.currentTimeMillis()),
                    lineage = newId
                )
                
                transaction.set(db.collection("matches").document(newId), next)
                
                // Link to new match on old match
                transaction.update(matchRef, "rematchMatchId", newId)
            }
            // The caller's flag is written in both cases, so the old match records who asked even
            // after the new match exists.
            transaction.update(matchRef, "rematch.$uid", true)
        }.await()
        newMatchId
    }

    // --- HELPERS ---

    companion object {
        /**
         * Reads the stored position back as it is: each cell with its owner, the boards' statuses
         * (a won board with the line its winner holds), target board, turn, move count, result and
         * last move. X opens every match.
         */
        internal fun restoreEngineState(match: OnlineMatchModel): UltimateGameState {
            // The same line table serves the small boards, for the cells holding a won board's
            // line, and the big board, for matching the stored winLine.
            val lines = UltimateTicTacToeEngine.WIN_LINES
            val boards = List(3) { br ->
                List(3) { bc ->
                    val cells = List(3) { cr ->
                        List(3) { cc ->
                            when (match.cells.getOrNull((br * 3 + cr) * 9 + (bc * 3 + cc))) {
                                1 -> Player.X
                                2 -> Player.O
                                else -> null
                            }
                        }
                    }
                    // Codes 1, 2 and 3 mirror serializeBoardWinners; a missing entry or any other
                    // value counts as an open board.
                    val status = when (match.boardWinners.getOrNull(br * 3 + bc)) {
                        1 -> SmallBoardStatus.WON_X
                        2 -> SmallBoardStatus.WON_O
                        3 -> SmallBoardStatus.DRAW
                        else -> SmallBoardStatus.OPEN
                    }
                    val owner = status.winnerOrNull()
                    // For an open or drawn board the owner is null, so no line matches and the
                    // board carries no winning line.
                    val line = lines.firstOrNull { l -> l.coords.all { owner != null && cells[it.row][it.col] == owner } }
                    SmallBoardState(GridCoord(br, bc), cells, status, line)
                }
            }
            // Any winner value other than "X", "O" or "draw", including none, means the game is
            // still in progress.
            val gameStatus = when (match.winner) {
                "X" -> GameStatus.WON_X
                "O" -> GameStatus.WON_O
                "draw" -> GameStatus.DRAW
                else -> GameStatus.IN_PROGRESS
            }
            // A lastMove without numeric board or cell entries gives no move record; a "by" value
            // other than "O" is read as X.
            val lastMove = match.lastMove?.let { m ->
                val b = (m["board"] as? Number)?.toInt() ?: return@let null
                val c = (m["cell"] as? Number)?.toInt() ?: return@let null
                // The move record's board status is the board's stored status now, not its status
                // at the time of the move.
                MoveRecord(match.moveCount, if (m["by"] == "O") Player.O else Player.X, GridCoord(b / 3, b % 3),
                    GridCoord(c / 3, c % 3), boards[b / 3][b % 3].status, gameStatus)
            }
            // An activeBoard outside 0..8, such as the -1 written for a free choice, becomes null;
            // winLine must equal a line's flattened indices exactly or no macro line is restored.
            return UltimateGameState(
                boards = boards,
                currentTurn = if (match.turn == "O") Player.O else Player.X,
                startingPlayer = Player.X,
                activeBoard = match.activeBoard.takeIf { it in 0..8 }?.let { GridCoord(it / 3, it % 3) },
                gameStatus = gameStatus,
                winningMacroLine = match.winLine?.let { w -> lines.firstOrNull { l -> l.coords.map { it.row * 3 + it.col } == w } },
                moveCount = match.moveCount,
                lastMove = lastMove
            )
        }
    }

    /**
     * Writes 0 for empty, 1 for X and 2 for O into a flat 81-entry list, one row of the full 9x9
     * grid after another.
     */
    private fun serializeCells(state: UltimateGameState): List<Int> {
        val cells = MutableList(81) { 0 }
        for (br in 0..2) {
            for (bc in 0..2) {
                val board = state.boardAt(br, bc)
                for (cr in 0..2) {
                    for (cc in 0..2) {
                        val cell = board.cellAt(cr, cc)
                        val idx = (br * 3 + cr) * 9 + (bc * 3 + cc)
                        cells[idx] = when (cell) {
                            null -> 0
                            Player.X -> 1
                            Player.O -> 2
                        }
                    }
                }
            }
        }
        return cells
    }

    /**
     * Board status codes are 0 open, 1 won by X, 2 won by O and 3 drawn, indexed by board row * 3
     * + board col.
     */
    private fun serializeBoardWinners(state: UltimateGameState): List<Int> {
        val ws = MutableList(9) { 0 }
        for (br in 0..2) {
            for (bc in 0..2) {
                val status = state.boardAt(br, bc).status
                ws[br * 3 + bc] = when (status) {
                    SmallBoardStatus.OPEN -> 0
                    SmallBoardStatus.WON_X -> 1
                    SmallBoardStatus.WON_O -> 2
                    SmallBoardStatus.DRAW -> 3
                }
            }
        }
        return ws
    }

    /**
     * -1 stands for no target board; otherwise board (2, 0) becomes 6.
     */
    private fun serializeActiveBoard(coord: GridCoord?): Int {
        if (coord == null) return -1
        return coord.row * 3 + coord.col
    }

    /**
     * Uses the ratings stored in the match at pairing time, each defaulting to 1000, and scores 1,
     * 0 or 0.5 per side; any status other than a win counts as a draw.
     */
    private fun applyRatingsAndStats(
        transaction: Transaction,
        match: OnlineMatchModel,
        status: GameStatus
    ) {
        val pX = match.playerX
        val pO = match.playerO
        val rX = match.ratings[pX] ?: 1000
        val rO = match.ratings[pO] ?: 1000

        val (sX, sO) = when (status) {
            GameStatus.WON_X -> 1.0 to 0.0
            GameStatus.WON_O -> 0.0 to 1.0
            else -> 0.5 to 0.5
        }

        // Each side is calculated from its own rating against the other's, so a WON_O result feeds
        // X the score 0.0 and O the score 1.0.
        val calcX = RatingCalculator.calculate(rX, rO, sX)
        val calcO = RatingCalculator.calculate(rO, rX, sO)
        // Both player documents are read here, before updatePlayerStats writes either of them.
        val (docX, docO) = readPlayers(transaction, pX, pO)

        updatePlayerStats(transaction, docX, pX, calcX.newRating, 
            isWin = sX == 1.0, isLoss = sX == 0.0, isDraw = sX == 0.5, matchId = match.matchId)
        updatePlayerStats(transaction, docO, pO, calcO.newRating, 
            isWin = sO == 1.0, isLoss = sO == 0.0, isDraw = sO == 0.5, matchId = match.matchId)
    }

    /**
     * Scores the resignation as a plain win and loss, so neither player's draw counter changes.
     */
    private fun applyForfeitRatings(
        transaction: Transaction,
        match: OnlineMatchModel,
        winnerSymbol: String
    ) {
        val pX = match.playerX
        val pO = match.playerO
        val rX = match.ratings[pX] ?: 1000
        val rO = match.ratings[pO] ?: 1000

        // Any winner symbol other than "X" is treated as O winning.
        val (sX, sO) = if (winnerSymbol == "X") 1.0 to 0.0 else 0.0 to 1.0

        val calcX = RatingCalculator.calculate(rX, rO, sX)
        val calcO = RatingCalculator.calculate(rO, rX, sO)
        val (docX, docO) = readPlayers(transaction, pX, pO)

        updatePlayerStats(transaction, docX, pX, calcX.newRating, 
            isWin = sX == 1.0, isLoss = sX == 0.0, isDraw = false, matchId = match.matchId)
        updatePlayerStats(transaction, docO, pO, calcO.newRating, 
            isWin = sO == 1.0, isLoss = sO == 0.0, isDraw = false, matchId = match.matchId)
    }

    /** Both players' documents, read before either is written: a transaction takes all its reads first. */
    private fun readPlayers(transaction: Transaction, pX: String, pO: String): Pair<DocumentSnapshot, DocumentSnapshot> =
        transaction.get(db.collection("players").document(pX)) to transaction.get(db.collection("players").document(pO))

    /**
     * Counters are read from the snapshot taken earlier in the same transaction and written back
     * increased: a player with 4 games and 2 wins who wins now gets 5 and 3.
     */
    private fun updatePlayerStats(
        transaction: Transaction,
        doc: DocumentSnapshot,
        uid: String,
        newRating: Int,
        isWin: Boolean,
        isLoss: Boolean,
        isDraw: Boolean,
        matchId: String?
    ) {
        val ref = db.collection("players").document(uid)
        // A missing counter counts as 0, so a first finished game writes games = 1.
        val curGames = (doc.getLong("games") ?: 0L) + 1L
        val curWins = (doc.getLong("wins") ?: 0L) + if (isWin) 1L else 0L
        val curLosses = (doc.getLong("losses") ?: 0L) + if (isLoss) 1L else 0L
        val curDraws = (doc.getLong("draws") ?: 0L) + if (isDraw) 1L else 0L

        // An update, not a set: if the player document does not exist, the whole transaction,
        // including the move or resignation, fails.
        transaction.update(ref, mapOf(
            "rating" to newRating,
            "games" to curGames,
            "wins" to curWins,
            "losses" to curLosses,
            "draws" to curDraws,
            "lastSeen" to System.currentTimeMillis(),
            "lastMatchId" to matchId
        ))
    }
}
