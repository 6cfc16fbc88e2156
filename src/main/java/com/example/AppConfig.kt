/*
 * Holds the app's display name as a compile-time constant string.
 */
package com.example

object AppConfig {
    const val APP_NAME = "TIKNINE"
}
