/*
 * Stand-in for Cloud Firestore (not served by any registry here): one in-memory document store for
 * the whole process, guarded by one lock. Documents are maps (an object is turned into a map of its
 * fields); they are stored and handed out as deep copies. It does get / set / update (a dotted path
 * writes into a nested map) / delete, equality filters, ordering and limits on a collection,
 * transactions (all reads before any write) whose writes are applied together under the lock,
 * snapshot listeners told at once and after every change (outside the lock), and toObject by
 * reflection. Tasks come back complete.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.lang.reflect.Modifier

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** A pending write: the document's path and how it turns the old data (null: none) into the new. */
internal typealias Write = Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>

class FirebaseFirestore {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Listener>()

    /** Tells its listener the current snapshot; one telling at a time, so each sees the latest. */
    private class Listener(val watches: (String) -> Boolean, val tell: () -> Unit) {
        @Volatile var live = true
        fun fire() = synchronized(this) { if (live) tell() }
    }

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = try {
        Tasks.forResult(commit { writes -> function.apply(Transaction(writes)) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Runs [body] under the lock, then applies the writes it gathered together, or none if one fails. */
    internal fun <T> commit(body: (MutableList<Write>) -> T): T {
        var changed: Set<String> = emptySet()
        val result = synchronized(lock) {
            val writes = mutableListOf<Write>()
            val r = body(writes)
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for ((path, change) in writes) staged[path] = change(if (path in staged) staged[path] else docs[path])
            staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
            changed = staged.keys
            r
        }
        synchronized(lock) { listeners.toList() }.filter { l -> changed.any(l.watches) }.forEach { it.fire() }
        return result
    }

    internal fun write(write: Write): Task<Void> = try {
        commit { it += write }
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun read(path: String): DocumentSnapshot = synchronized(lock) {
        DocumentSnapshot(path.substringAfterLast('/'), docs[path]?.let { copy(it) as Map<String, Any?> })
    }

    internal fun read(query: Query): QuerySnapshot = synchronized(lock) { QuerySnapshot(query.select(docs).map(::read)) }

    internal fun listen(watches: (String) -> Boolean, tell: () -> Unit): ListenerRegistration {
        val listener = Listener(watches, tell)
        synchronized(lock) { listeners += listener }
        listener.fire()
        return ListenerRegistration {
            listener.live = false
            synchronized(lock) { listeners -= listener }
        }
    }
}

private val firestoreInstance = FirebaseFirestore()
val Firebase.firestore: FirebaseFirestore get() = firestoreInstance

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query = Query(db, path, filters + (field to value), orders, max)
    fun orderBy(field: String, direction: Direction): Query = Query(db, path, filters, orders + (field to direction), max)
    fun limit(limit: Long): Query = Query(db, path, filters, orders, limit)
    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.read(this))
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen({ it.substringBeforeLast('/') == path }) { listener.onEvent(db.read(this), null) }

    /** Paths of the matching documents: filtered, those lacking an order field left out, sorted (ties by id), limited. */
    internal fun select(docs: Map<String, Map<String, Any?>>): List<String> {
        val found = docs.entries.filter { (p, d) ->
            p.substringBeforeLast('/') == path && filters.all { (f, v) -> f in d && same(d[f], v) } && orders.all { it.first in d }
        }
        val byOrders = orders.fold(Comparator<Map.Entry<String, Map<String, Any?>>> { _, _ -> 0 }) { acc, (f, dir) ->
            acc.then { a, b -> order(a.value[f], b.value[f]) * if (dir == Direction.DESCENDING) -1 else 1 }
        }
        val sorted = found.sortedWith(byOrders.thenBy { it.key }).map { it.key }
        return if (max == null) sorted else sorted.take(max.toInt())
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, internal val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(path))
    fun set(data: Any): Task<Void> = db.write(setting(path, data))
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))
    fun update(data: Map<String, Any?>): Task<Void> = db.write(updating(path, data))
    fun delete(): Task<Void> = db.write(path to { _ -> null })
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen({ it == path }) { listener.onEvent(db.read(path), null) }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()

    /** Builds [type] with its no-argument constructor and sets each stored field, numbers as the field's Int or Long. */
    fun <T> toObject(type: Class<T>): T? {
        val stored = data ?: return null
        val obj = type.getDeclaredConstructor().newInstance()
        for (f in type.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.name !in stored) continue
            val value = when (f.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (stored[f.name] as? Number)?.toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (stored[f.name] as? Number)?.toLong()
                else -> copy(stored[f.name])
            }
            if (value == null && f.type.isPrimitive) continue
            f.isAccessible = true
            f.set(obj, value)
        }
        return obj
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class Transaction internal constructor(private val writes: MutableList<Write>) {
    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    /** Reads the stored document as it is; as in Firestore, every read comes before the first write. */
    fun get(ref: DocumentReference): DocumentSnapshot =
        if (writes.isEmpty()) ref.db.read(ref.path) else throw FirebaseFirestoreException("A transaction read after a write: ${ref.path}")
    fun set(ref: DocumentReference, data: Any): Transaction = also { writes += setting(ref.path, data) }
    fun update(ref: DocumentReference, field: String, value: Any?): Transaction = update(ref, mapOf(field to value))
    fun update(ref: DocumentReference, data: Map<String, Any?>): Transaction = also { writes += updating(ref.path, data) }
}

@Suppress("UNCHECKED_CAST")
private fun setting(path: String, data: Any): Write {
    val doc = copy(data) as Map<String, Any?>
    return path to { _ -> doc }
}

/** Fails on a missing document; "a.b" writes key b into the nested map a, making it if needed. */
@Suppress("UNCHECKED_CAST")
private fun updating(path: String, data: Map<String, Any?>): Write {
    val fields = copy(data) as Map<String, Any?>
    return path to { old ->
        val doc = copy(old ?: throw FirebaseFirestoreException("No document to update: $path")) as MutableMap<String, Any?>
        for ((field, value) in fields) {
            val keys = field.split('.')
            val parent = keys.dropLast(1).fold(doc) { m, k ->
                m[k] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { m[k] = it }
            }
            parent[keys.last()] = value
        }
        doc
    }
}

/** A deep copy in plain maps and lists; any other object becomes a map of its fields. */
private fun copy(v: Any?): Any? = when (v) {
    null, is String, is Number, is Boolean -> v
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k.toString() to copy(x) }
    is Collection<*> -> v.mapTo(ArrayList()) { copy(it) }
    else -> v.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        .associateTo(LinkedHashMap<String, Any?>()) { f -> f.isAccessible = true; f.name to copy(f.get(v)) }
}

private fun same(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

@Suppress("UNCHECKED_CAST")
private fun order(a: Any?, b: Any?): Int =
    if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
    else compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
