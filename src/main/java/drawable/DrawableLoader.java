/*
 * Loads drawable resources through the AppCompat loader first, wrapping the context in the given
 * theme when there is one. Otherwise it falls back to ResourcesCompat with the given theme, or the
 * app context's theme when none is given.
 */
package drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class DrawableLoader {
  /**
   * Volatile, so a switch to false made on one thread is seen by every later call.
   */
  private static volatile boolean vectorsEnabled = true;

  public static Drawable getDrawable(Context context, int res, Resources.Theme theme) {
    // The same context serves as both caller and app context, so an IllegalStateException is
    // always rethrown.
    return loadDrawable(context, context, res, theme);
  }

  public static Drawable getDrawableFor(Context context, Context appContext, int res) {
    return loadDrawable(context, appContext, res, null);
  }

  private static Drawable loadDrawable(Context context, Context appContext, int res,
      Resources.Theme theme) {
    try {
      // A NotFoundException from the AppCompat loader falls through to the ResourcesCompat retry.
      if (vectorsEnabled) {
        return loadAppCompatDrawable(appContext, res, theme);
      }
    } catch (NoClassDefFoundError e) {
      // the compat loader is missing; use the resources path from now on
      vectorsEnabled = false;
    } catch (IllegalStateException e) {
      // The error is rethrown when both contexts share a package; otherwise the drawable is loaded
      // through ContextCompat with the app context.
      if (context.getPackageName().equals(appContext.getPackageName())) {
        throw e;
      }
      return ContextCompat.getDrawable(appContext, res);
    } catch (Resources.NotFoundException e) {
    }
    return loadCompatDrawable(appContext, res, (theme == null) ? appContext.getTheme() : theme);
  }

  private static Drawable loadCompatDrawable(Context context, int res, Resources.Theme theme) {
    return ResourcesCompat.getDrawable(context.getResources(), res, theme);
  }

  private static Drawable loadAppCompatDrawable(Context context, int res, Resources.Theme theme) {
    return AppCompatResources.getDrawable(theme != null ? new ContextThemeWrapper(context, theme) : context, res);
  }
}
