/*
 * Sets up Firebase once per process at application start and records the outcome in companion
 * fields that other code can read without retrying initialization.
 */
package com.example

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp

/**
 * Application entry point.
 *
 * Initialises Firebase inside a try-catch. On success [isFirebaseAvailable]
 * is set to true; on any exception the error is logged, the flag stays
 * false and the message is kept in [firebaseInitError].
 */
class GridShiftApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        try {
            FirebaseApp.initializeApp(this)
            isFirebaseAvailable = true
            firebaseInitError = null
            Log.d("GridShiftApp", "Firebase initialized successfully")
        } catch (e: Exception) {
            isFirebaseAvailable = false
            // A null localized message is replaced with a fixed text, so the field is non-null
            // whenever initialization has failed.
            firebaseInitError = e.localizedMessage ?: "Unknown initialization error"
            Log.e("GridShiftApp", "Firebase initialization failed", e)
        }
    }

    companion object {
        /** `true` when Firebase was successfully initialized. */
        var isFirebaseAvailable: Boolean = false
            /**
             * Only this class can write these values; they keep the outcome of the last onCreate
             * for the life of the process.
             */
            private set

        /** The exception message if initialization failed, or `null`. */
        var firebaseInitError: String? = null
            private set
    }
}
