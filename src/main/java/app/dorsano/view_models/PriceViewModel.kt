/*
 * Reads the monetization/discount document from Firestore once, when the model is created. It
 * publishes the document's end date as a Calendar and its discount percent as a Long.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.util.Calendar

const val MONETIZATION_COLLECTION = "monetization"
const val END_DATE = "endDate"
const val DISCOUNT_PERCENT = "discountPercent"
const val DISCOUNT = "discount"

class PriceViewModel : ViewModel() {
    val endDate = MutableLiveData<Calendar>()
    val discountPrice = MutableLiveData<Long>()

    init {
        getDiscount()
    }

    private fun getDiscount() {
        Firebase.firestore.collection(MONETIZATION_COLLECTION).document(DISCOUNT).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val calendar = Calendar.getInstance()
                    // endDate must be a Firestore Timestamp; a missing or differently typed field
                    // throws inside the listener.
                    calendar.time = (task.result.get(END_DATE) as Timestamp).toDate()
                    endDate.postValue(calendar)
                    // Firestore returns whole numbers as Long, which is why the cast is to Long.
                    discountPrice.postValue(task.result.get(DISCOUNT_PERCENT) as Long)
                } else {
                    // On failure, neither LiveData receives a value.
                    println()
                }
            }
    }

}
