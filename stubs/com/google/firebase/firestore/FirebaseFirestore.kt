/*
 * Stand-in for Cloud Firestore: SKELETON, to be filled in.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestore {
    fun collection(path: String): CollectionReference = TODO()
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = TODO()
}

private val firestoreInstance = FirebaseFirestore()
val Firebase.firestore: FirebaseFirestore get() = firestoreInstance

open class Query {
    enum class Direction { ASCENDING, DESCENDING }
    fun whereEqualTo(field: String, value: Any?): Query = TODO()
    fun orderBy(field: String, direction: Direction): Query = TODO()
    fun limit(limit: Long): Query = TODO()
    fun get(): Task<QuerySnapshot> = TODO()
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = TODO()
}

class CollectionReference : Query() {
    fun document(id: String): DocumentReference = TODO()
}

class DocumentReference {
    fun get(): Task<DocumentSnapshot> = TODO()
    fun set(data: Any): Task<Void> = TODO()
    fun update(field: String, value: Any?): Task<Void> = TODO()
    fun update(data: Map<String, Any?>): Task<Void> = TODO()
    fun delete(): Task<Void> = TODO()
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = TODO()
}

class DocumentSnapshot {
    val id: String get() = TODO()
    fun exists(): Boolean = TODO()
    fun getString(field: String): String? = TODO()
    fun getLong(field: String): Long? = TODO()
    fun <T> toObject(type: Class<T>): T? = TODO()
}

class QuerySnapshot {
    val documents: List<DocumentSnapshot> get() = TODO()
    val isEmpty: Boolean get() = TODO()
}

class Transaction {
    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }
    fun get(ref: DocumentReference): DocumentSnapshot = TODO()
    fun set(ref: DocumentReference, data: Any): Transaction = TODO()
    fun update(ref: DocumentReference, field: String, value: Any?): Transaction = TODO()
    fun update(ref: DocumentReference, data: Map<String, Any?>): Transaction = TODO()
}
