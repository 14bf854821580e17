/*
 * Turns string resource IDs into text through the context's Resources, which are captured once at
 * construction.
 */
package device.emulator.resources

import android.content.Context
import android.content.res.Resources
import app.resources.StringResolver

class AndroidStringResolver(
    context: Context
) : StringResolver {
    private val resources: Resources = context.resources

    override fun resolve(stringId: Int): String = resources.getString(stringId)
}
