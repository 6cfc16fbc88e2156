/*
 * Stores one player's profile and game tallies; every field has a default, with rating starting at
 * 1000.
 */
package com.example.online

data class PlayerProfile(
    val uid: String = "",
    val displayName: String = "",
    val rating: Int = 1000,
    val wins: Int = 0,
    val losses: Int = 0,
    val draws: Int = 0,
    val games: Int = 0,
    val createdAt: Long = 0L,
    val lastSeen: Long = 0L
)
