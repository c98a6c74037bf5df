// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): DocumentSnapshot.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    private val data: Map<String, Any?>?
) {

    /** The field's value (Long, Double, String, Boolean, Timestamp), or null when absent. */
    fun get(field: String): Any? = data?.get(field)
}
