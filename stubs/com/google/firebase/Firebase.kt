/*
 * Stand-in for Firebase (not served by any registry here): SKELETON, to be filled in.
 */
package com.google.firebase

import android.content.Context

object Firebase

class FirebaseApp private constructor() {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = FirebaseApp()
    }
}
