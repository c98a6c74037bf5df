// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): FirebaseFirestore, a local
// document store. Each document is a JSON file <root>/<collection>/<documentId>.json, where <root>
// is the system property "firestore.dir", or else the app's filesDir/firestore. File IO runs on
// one background thread; results come as play-services Tasks.
package com.google.firebase.firestore

import com.google.firebase.FirebaseApp
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Where a document's file lives (read or written). */
    internal fun documentFile(collectionPath: String, documentId: String): File =
        File(File(root(), collectionPath), "$documentId.json")

    private fun root(): File =
        System.getProperty(DIR_PROPERTY)?.let { File(it) }
            ?: File(FirebaseApp.getInstance().applicationContext.filesDir, "firestore")

    companion object {
        const val DIR_PROPERTY = "firestore.dir"

        internal val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "firestore-stand-in").apply { isDaemon = true }
        }

        /** The one store, handed out by Firebase.firestore. */
        internal val default by lazy { FirebaseFirestore() }
    }
}
