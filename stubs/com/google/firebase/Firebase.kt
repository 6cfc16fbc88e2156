/*
 * Stand-in for Firebase (not served by any registry here): the Firebase object that the auth and
 * firestore entry points hang from, and FirebaseApp.initializeApp, which makes the one app of the
 * process. Auth and Firestore keep their data in memory for the life of the process.
 */
package com.google.firebase

import android.content.Context

object Firebase

class FirebaseApp private constructor() {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? = app ?: FirebaseApp().also { app = it }
    }
}
