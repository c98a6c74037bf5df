// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): DocumentReference.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String
) {

    /** Reads the document; a missing one gives a snapshot that does not exist. */
    fun get(): Task<DocumentSnapshot> {
        val source = TaskCompletionSource<DocumentSnapshot>()
        FirebaseFirestore.io.execute {
            try {
                val file = firestore.documentFile(collectionPath, id)
                val json = if (file.isFile) file.readText() else null
                source.setResult(DocumentSnapshot(id, json?.let { DocumentJson.decode(it) }))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
