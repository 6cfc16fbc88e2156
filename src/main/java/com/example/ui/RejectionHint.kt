/*
 * Pairs the reason a move was rejected with a time in milliseconds.
 */
package com.example.ui

import com.example.engine.MoveRejectionReason

data class RejectionHint(
    val reason: MoveRejectionReason,
    val timestampMs: Long,
)
