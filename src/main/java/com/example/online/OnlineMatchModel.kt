/*
 * Holds the state of one online match as an immutable data class where every property has a
 * default, so an instance can be built with no arguments and changed through copy.
 */
package com.example.online

/**
 * A fresh instance starts with turn "X", moveCount 0, status "active", empty maps and null winner,
 * winLine, lastMove and rematchMatchId.
 */
data class OnlineMatchModel(
    val matchId: String = "",
    val playerX: String = "",
    val playerO: String = "",
    val names: Map<String, String> = emptyMap(),
    val ratings: Map<String, Int> = emptyMap(),
    // 81 cells, all 0 by default
    val cells: List<Int> = List(81) { 0 },
    // 9 entries, all 0 by default
    val boardWinners: List<Int> = List(9) { 0 },
    // -1 by default
    val activeBoard: Int = -1,
    val turn: String = "X",
    val moveCount: Int = 0,
    val status: String = "active",
    val winner: String? = null,
    val winLine: List<Int>? = null,
    val lastMoveAt: Long = 0L,
    val lastMove: Map<String, Any>? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val rematch: Map<String, Boolean> = emptyMap(),
    val presence: Map<String, Long> = emptyMap(),
    val rematchMatchId: String? = null,
    val lineage: String? = null
)
