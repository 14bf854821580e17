/*
 * Maps an Android string resource id to a non-null string.
 */
package app.resources;

import androidx.annotation.StringRes;

import org.jetbrains.annotations.NotNull;

public interface StringResolver {
  @NotNull String resolve(@StringRes int resId);
}
