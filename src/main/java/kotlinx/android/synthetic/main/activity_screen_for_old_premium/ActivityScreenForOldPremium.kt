// Stands in for the view accessors that the retired Kotlin Android Extensions plugin generated
// for the layout activity_screen_for_old_premium.
package kotlinx.android.synthetic.main.activity_screen_for_old_premium

import android.app.Activity
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.VideoView

import app.dorsano.R

val Activity.sv: HorizontalScrollView get() = findViewById(R.id.sv)
val Activity.firstVideo: VideoView get() = findViewById(R.id.firstVideo)
val Activity.secondVideo: VideoView get() = findViewById(R.id.secondVideo)
val Activity.thirdVideo: VideoView get() = findViewById(R.id.thirdVideo)
val Activity.fourthVideo: VideoView get() = findViewById(R.id.fourthVideo)
val Activity.videoDescriptionText: TextView get() = findViewById(R.id.videoDescriptionText)
val Activity.latelyButton: Button get() = findViewById(R.id.latelyButton)
val Activity.getAppButton: Button get() = findViewById(R.id.getAppButton)
