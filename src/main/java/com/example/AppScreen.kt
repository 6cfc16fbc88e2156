/*
 * Lists the four screens MainActivity switches between; MENU is the start.
 */
package com.example

enum class AppScreen {
    MENU,
    LOCAL_GAME,
    ONLINE_HUB,
    ONLINE_MATCH,
}
