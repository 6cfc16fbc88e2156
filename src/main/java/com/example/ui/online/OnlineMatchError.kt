/*
 * Error kinds for an online match, separating rejected moves from others.
 */
package com.example.ui.online

enum class OnlineMatchError {
    MOVE_REJECTED,
    GENERIC
}
