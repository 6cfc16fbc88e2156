/*
 * Stand-in for Firebase Auth: SKELETON, to be filled in.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth {
    val currentUser: FirebaseUser? get() = TODO()
    fun signInAnonymously(): Task<AuthResult> = TODO()
}

private val authInstance = FirebaseAuth()
val Firebase.auth: FirebaseAuth get() = authInstance
