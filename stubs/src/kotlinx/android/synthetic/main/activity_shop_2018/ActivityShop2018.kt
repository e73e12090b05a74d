// Stand-in for Kotlin's synthetic view properties of layout activity_shop_2018:
// the layout's three views looked up on the activity.
package kotlinx.android.synthetic.main.activity_shop_2018

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.scratch.character.quiz.R

val Activity.recycler_shop: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recycler_shop)!!

val Activity.txt_stars_shop: TextView
    get() = findViewById<TextView>(R.id.txt_stars_shop)!!

val Activity.prgBarShopActivity: ProgressBar
    get() = findViewById<ProgressBar>(R.id.prgBarShopActivity)!!
