/*
 * Drives the app's online screens under Robolectric through ComposeDriver, while a second player,
 * `rival`, acts directly through OnlineRepository against the same Firebase backend. A test
 * typically opens the hub and starts a search, a room or a match. The rival then joins or moves
 * through `call`, and the test waits for screen text before checking the stored match and profile
 * documents. `rivalProfile` gives the rival a 1000 rating before every test. `tearDown` closes the
 * UI and then, if a user is signed in, forfeits that user's active match and takes both players
 * out of the queue. The app's own uid is read lazily through `me`.
 */
package com.example

import android.content.ClipboardManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.feedback.FeedbackManager
import com.example.online.OnlineMatchModel
import com.example.online.OnlineRepository
import com.example.online.PlayerProfile
import com.example.online.RatingCalculator
import com.example.settings.DataStoreSettingsRepository
import com.example.ui.online.OnlineMatchRoute
import com.example.ui.online.OnlineMatchViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToneGenerator

/** The app's player against a second player driven through OnlineRepository with its own uid. */
@RunWith(RobolectricTestRunner::class)
class OnlineFlowTest {
    private val driver = ComposeDriver()
    private val repo = OnlineRepository()
    /**
     * A random eight-character suffix gives each test instance a new rival uid, so its profile,
     * queue entry and matches are apart from those of other tests.
     */
    private val rival = "rival" + UUID.randomUUID().toString().take(8)
    /**
     * A getter, so it reads the signed-in user at each use; the `!!` throws if nobody is signed
     * in, so every use comes after the hub or a match has been opened.
     */
    private val me get() = Firebase.auth.currentUser!!.uid

    /**
     * Runs a suspending repository call to completion on the test thread, blocking it; this is how
     * the rival's actions are slotted between UI steps.
     */
    private fun <T> call(block: suspend OnlineRepository.() -> T): T = runBlocking { repo.block() }
    private fun s(id: Int, vararg args: Any) = driver.string(id, *args)
    /**
     * Board index b and cell index c run 0..8 row-major, and the description takes 1-based rows
     * and columns; for example, b = 5, c = 7 gives board row 2, column 3 and cell row 3, column 2.
     */
    private fun cell(b: Int, c: Int, v: String) = s(R.string.cd_cell_desc, b / 3 + 1, b % 3 + 1, c / 3 + 1, c % 3 + 1, v)
    /**
     * Takes only the first emission of the match document, and the `!!` fails the test if it is
     * absent.
     */
    private fun match(id: String): OnlineMatchModel = call { observeMatch(id).first() }!!

    /**
     * Unlike clicking by text, this picks the first node that both has a click action and carries
     * the text itself.
     */
    private fun clickButton(text: String) = driver.click(driver.nodes().first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    })

    private fun type(text: String) {
        // SetText replaces the whole content of the first editable node, so each `type` overwrites
        // what was there before rather than appending.
        driver.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        driver.idle()
    }

    /**
     * The hub counts as open once the player label is shown.
     */
    private fun openHub() {
        driver.launch()
        driver.click(s(R.string.menu_online))
        driver.waitUntil(message = "profile") { driver.has(s(R.string.online_player)) }
    }

    /** Waits for the match screen against the rival and returns the match it shows. */
    private fun waitForMatch(): OnlineMatchModel {
        // The opponent label shows the rival's name with its 1000 rating from `rivalProfile`; the
        // match id is then looked up from the rival's side, and both seats are checked.
        driver.waitUntil(message = "match screen") { driver.has("$rival (1000)") }
        val m = match(call { findActiveMatchForUser(rival) }!!)
        assertEquals(setOf(me, rival), setOf(m.playerX, m.playerO))
        return m
    }

    private fun quickMatch(): OnlineMatchModel {
        // An empty result means nobody was waiting, so the rival now waits in the queue and the
        // app's quick match pairs with it.
        assertEquals("", call { joinQueue(rival, 1000) }.getOrThrow())
        openHub()
        driver.click(s(R.string.online_quick_match))
        return waitForMatch()
    }

    @Before
    fun rivalProfile() {
        // Runs before every test, so the "(1000)" label in `waitForMatch` and the 1000 used in the
        // rating checks hold.
        Firebase.firestore.collection("players").document(rival).set(PlayerProfile(rival, rival, rating = 1000))
    }

    @After
    fun tearDown() {
        driver.close()
        // Without a signed-in user there is no match or queue entry of the app's player to clean
        // up.
        val uid = Firebase.auth.currentUser?.uid ?: return
        // Forfeits the app player's active match, if there is one, and removes both players from
        // the queue.
        call { findActiveMatchForUser(uid)?.let { forfeitMatch(it, uid) }; leaveQueue(uid); leaveQueue(rival) }
    }

    @Test
    fun hubSignsInShowsProfileAndLeaderboardAndGoesBack() {
        // The rival's rating is set to 2950 so the leaderboard can be checked for that exact
        // value.
        Firebase.firestore.collection("players").document(rival).update("rating", 2950)
        openHub()
        val profile = call { getPlayerProfile(me) }!!
        // The default display name is "Player_" followed by the first five characters of the uid
        // in upper case.
        assertEquals("Player_" + me.take(5).uppercase(), profile.displayName)
        driver.find(profile.displayName)
        driver.find("${s(R.string.online_rating_label)} ${profile.rating}")
        listOf(R.string.online_wins, R.string.online_losses, R.string.online_draws, R.string.online_total).forEach { driver.find(s(it)) }
        driver.click(s(R.string.online_leaderboard))
        driver.find(s(R.string.online_global_leaderboard))
        driver.find(rival)
        driver.find("2950")
        driver.click(s(R.string.common_back))
        // Going back from the hub returns to the main menu, which shows this title.
        driver.find("TIKNINE")
    }

    @Test
    fun aQueuedPlayerIsTakenToTheMatchWhenAnotherArrives() {
        openHub()
        driver.click(s(R.string.online_quick_match))
        driver.find(s(R.string.online_finding_opponent))
        // Idles just past ten seconds so the search timer reads "10s" and the still-searching
        // message has appeared.
        driver.idle(10_300)
        driver.find("10s")
        driver.find(s(R.string.online_still_searching))
        // A non-empty result is the new match id, because the app's player was already waiting.
        assertTrue(call { joinQueue(rival, 1000) }.getOrThrow().isNotEmpty())
        waitForMatch()
    }

    @Test
    fun cancelLeavesTheQueueAndQuickMatchPairsWithAWaitingPlayer() {
        openHub()
        driver.click(s(R.string.online_quick_match))
        driver.click(s(R.string.common_cancel))
        driver.find(s(R.string.online_quick_match))
        // The app's player left the queue, so the rival waits, and the app's next search pairs at once.
        assertEquals("", call { joinQueue(rival, 1000) }.getOrThrow())
        driver.click(s(R.string.online_quick_match))
        waitForMatch()
    }

    @Test
    fun aRoomCreatedInTheHubIsJoinedAndTheHostTakenToTheMatch() {
        openHub()
        driver.click(s(R.string.online_create_room))
        driver.find(s(R.string.online_waiting_join))
        // The room code is read from the tagged node's text so it can be compared with the
        // clipboard and given to the rival.
        val code = driver.findTag("online_room_code").config[SemanticsProperties.Text].first().text
        driver.click(s(R.string.common_copy))
        driver.find(s(R.string.online_code_copied))
        val clip = driver.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        // The rival joins the app's room by the code just read.
        assertTrue(call { joinPrivateRoom(code, rival, 1000) }.isSuccess)
        waitForMatch()
    }

    @Test
    fun joinWithCodeReportsBadCodesThenJoinsTheRivalsRoom() {
        openHub()
        driver.click(s(R.string.online_join_with_code))
        driver.find(s(R.string.online_join_room))
        // Too short to be a code, so it is reported as invalid.
        type("AB1")
        driver.click(s(R.string.online_join))
        driver.find(s(R.string.online_invalid_code))
        driver.click(s(R.string.common_retry))
        driver.waitUntil { !driver.has(s(R.string.online_invalid_code)) }
        // Well formed but naming no room, so the join itself fails instead of the code being
        // rejected.
        type("ZZZZZZ")
        driver.click(s(R.string.online_join))
        driver.waitUntil { driver.has(s(R.string.online_join_failed)) }
        // The rival's new room code is entered in lower case, which the join still accepts.
        type(call { createPrivateRoom(rival) }.getOrThrow().lowercase())
        driver.click(s(R.string.online_join))
        waitForMatch()
    }

    @Test
    fun movesShowLiveWithTheirOwnersTurnsAreCheckedAndTheGameEndsWithRatings() {
        // Sound is switched off through the settings store on an IO thread before the match
        // starts, which the tone check at the end relies on.
        runBlocking(Dispatchers.IO) { DataStoreSettingsRepository(RuntimeEnvironment.getApplication()).setSoundEnabled(false) }
        val m = quickMatch()
        val iAmX = m.playerX == me
        val mine = call { getPlayerProfile(me) }!!
        // X takes boards 1, 2 and 3 (the top row) down their middle column or right column.
        val moves = "22 20 01 11 12 21 18 81 15 50 04 42 28 80 07 72 25".split(" ").map { it[0].digitToInt() to it[1].digitToInt() }
        val empty = s(R.string.cell_empty)
        moves.forEachIndexed { i, (b, c) ->
            val symbol = if (i % 2 == 0) "X" else "O"
            // The app's player makes the moves of its own symbol, and the rival makes the others.
            if ((symbol == "X") == iAmX) {
                // In the first two moves the rival also tries the app's move and is refused,
                // because it is not the rival's turn.
                if (i < 2) assertTrue(call { makeOnlineMove(m.matchId, rival, b / 3, b % 3, c / 3, c % 3) }.isFailure)
                driver.click(cell(b, c, empty))
            } else {
                if (i < 2) {
                    // A tap by the app's player on the rival's turn leaves the cell empty 200 ms
                    // later.
                    driver.click(cell(b, c, empty))
                    driver.idle(200)
                    driver.find(cell(b, c, empty))
                }
                if (i in 1..2) {
                    val (pb, pc) = moves[i - 1]
                    // Replaying the move just made is refused for the rival on moves 1 and 2.
                    assertTrue(call { makeOnlineMove(m.matchId, rival, pb / 3, pb % 3, pc / 3, pc % 3) }.isFailure)
                }
                assertTrue(call { makeOnlineMove(m.matchId, rival, b / 3, b % 3, c / 3, c % 3) }.isSuccess)
            }
            // Each move must appear on the app's screen, whichever side made it.
            driver.waitUntil(message = "move $i") { driver.has(cell(b, c, symbol)) }
        }
        driver.find(s(if (iAmX) R.string.online_you_won else R.string.online_opponent_won))
        assertEquals("X", match(m.matchId).winner)
        // The expected rating comes from the app player's pre-game rating against the rival's
        // 1000, scoring 1.0 only if the app's player is X, the winner here.
        val myRating = RatingCalculator.calculate(mine.rating, 1000, if (iAmX) 1.0 else 0.0).newRating
        val after = call { getPlayerProfile(me) }!!
        assertEquals(myRating, after.rating)
        assertEquals(mine.wins + (if (iAmX) 1 else 0), after.wins)
        // The rival's rating is computed the other way round: from its 1000 against the app
        // player's pre-game rating.
        assertEquals(RatingCalculator.calculate(1000, mine.rating, if (iAmX) 0.0 else 1.0).newRating, call { getPlayerProfile(rival) }!!.rating)
        // Sound is switched off, so no move played a tone.
        assertEquals(emptyList<Any>(), ShadowToneGenerator.getPlayedTones())
    }

    @Test
    fun forfeitEndsItForTheOtherSideAndTwoRematchRequestsMoveToASwappedMatch() {
        val m = quickMatch()
        // The app's player forfeits, so the screen reports the rival as winner.
        driver.click(s(R.string.online_leave_forfeit))
        driver.waitUntil { driver.has(s(R.string.online_opponent_won)) }
        assertEquals(if (m.playerX == rival) "X" else "O", match(m.matchId).winner)
        // Exactly one win, because the rival is new to this test.
        assertEquals(1, call { getPlayerProfile(rival) }!!.wins)
        // The click must hit the node that is both clickable and labelled Rematch.
        clickButton(s(R.string.online_rematch))
        driver.find(s(R.string.online_waiting_opponent))
        // The rival's request is the second one, so it returns the new match id.
        val next = match(call { requestRematch(m.matchId, rival) }.getOrThrow()!!)
        // The new match swaps the seats: the old O becomes X.
        assertEquals(m.playerO to m.playerX, next.playerX to next.playerO)
        // The turn banner depends on whether the app's player is X in the new match.
        driver.waitUntil(message = "the new match") { driver.has(if (next.playerX == me) "Your Turn — Make your move" else "Opponent's Turn...") }
        assertFalse(driver.has(s(R.string.online_opponent_won)))
    }

    @Test
    fun anAssignedNextMatchIsReportedOnce() {
        // This test shows the match from the rival's side, through its own view model, rather than
        // through the hub.
        driver.launch()
        val other = "other$rival"
        Firebase.firestore.collection("players").document(other).set(PlayerProfile(other, other, rating = 1000))
        // Two repository players, the rival and `other`, meet in a private room; `other` joins by
        // the rival's code.
        val id = call { joinPrivateRoom(createPrivateRoom(rival).getOrThrow(), other, 1000) }.getOrThrow()
        val viewModel = OnlineMatchViewModel(id, rival)
        val reported = mutableListOf<String>()
        // The last lambda collects every next-match id the route reports.
        driver.activity.setContent { OnlineMatchRoute(viewModel, FeedbackManager(), {}, { reported += it }) }
        // `other` forfeits and asks for a rematch first, so the rival's click below is the second
        // request.
        call { forfeitMatch(id, other); requestRematch(id, other) }
        driver.waitUntil { driver.has(s(R.string.online_you_won)) }
        clickButton(s(R.string.online_rematch))
        driver.waitUntil(message = "next match") { reported.isNotEmpty() }
        // Changing the old match document makes it emit again, to check that the next match is not
        // reported a second time.
        Firebase.firestore.collection("matches").document(id).update("presence.$other", 1L)
        driver.idle(300)
        // Exactly one report, equal to the rematch id stored on the old match.
        assertEquals(listOf(match(id).rematchMatchId), reported)
    }

    @Test
    fun leavingAMatchStaysInTheHubAndComingBackResumesIt() {
        val m = quickMatch()
        driver.find(s(R.string.online_connected))
        // The rival's presence set to 0 shows the offline indicator.
        Firebase.firestore.collection("matches").document(m.matchId).update("presence.$rival", 0L)
        driver.waitUntil(message = "offline") { driver.has(s(R.string.online_offline)) }
        // Back from a live match leads to the hub, not out of it.
        driver.click(s(R.string.common_back))
        driver.idle(300)
        driver.find(s(R.string.online_arena_title))
        driver.close()
        // After a fresh launch, entering the online section goes straight back to the same match.
        driver.launch()
        driver.click(s(R.string.menu_online))
        assertEquals(m.matchId, waitForMatch().matchId)
    }
}
