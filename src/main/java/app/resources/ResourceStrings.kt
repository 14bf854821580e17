package app.resources

import android.content.Context
import android.content.res.Resources

/**
 * Android implementation of [StringResolver] that resolves string resource IDs to localized strings.
 *
 * This class takes an Android [Context] and uses it to resolve string resource IDs
 * (like R.string.hello) into their corresponding localized string values.
 *
 * @see StringResolver
 */
internal class ResourceStrings(context: Context) : StringResolver {
  /**
   * Keeps only the Resources, not the Context itself.
   */
  private val resources = context.resources

  /**
   * Throws Resources.NotFoundException for an unknown id.
   */
  override fun resolve(stringId: Int): String = resources.getString(stringId)
}
