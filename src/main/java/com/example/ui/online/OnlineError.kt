/*
 * Failure kinds stored in the online hub state's errorCode field.
 */
package com.example.ui.online

enum class OnlineError {
    UNAVAILABLE,
    INVALID_CODE,
    JOIN_FAILED,
    GENERIC
}
