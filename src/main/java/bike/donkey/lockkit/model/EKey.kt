/*
 * A Realm record keyed by lockDeviceName; Gson reads the JSON fields key and passkey into keys and
 * commands.
 */
package bike.donkey.lockkit.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EKey(
    @PrimaryKey
    var lockDeviceName: String? = null,
    @SerializedName("key")
    var keys: String = "",
    @SerializedName("passkey")
    var commands: String = "",
    var position: Int = 0
) : RealmObject()
