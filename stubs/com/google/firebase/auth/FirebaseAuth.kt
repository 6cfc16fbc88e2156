/*
 * Stand-in for Firebase Auth (not served by any registry here): anonymous sign-in only. Each
 * signInAnonymously makes a user with a new random uid and keeps it as currentUser for the rest of
 * the process; tasks come back already complete.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }
}

private val authInstance = FirebaseAuth()
val Firebase.auth: FirebaseAuth get() = authInstance
