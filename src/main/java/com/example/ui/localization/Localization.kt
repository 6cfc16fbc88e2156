/*
 * Chooses a locale and layout direction for an AppLanguage, builds Resources for that locale, and
 * hands both to the wrapped content through composition locals. appString reads from those
 * Resources, so text follows the in-app language setting rather than the device language alone.
 */
package com.example.ui.localization

import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.example.settings.AppLanguage
import java.util.Locale

/**
 * Static local: a new value recomposes the whole subtree. The default throws, so a missing
 * provider fails at the first read.
 */
val LocalAppResources = staticCompositionLocalOf<Resources> { error("LocalAppResources not provided") }

@Composable
fun ProvideAppLocalization(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val (locale, direction) = when (language) {
        AppLanguage.ENGLISH -> Locale.ENGLISH to LayoutDirection.Ltr
        AppLanguage.ARABIC -> Locale.forLanguageTag("ar") to LayoutDirection.Rtl
        AppLanguage.SYSTEM -> {
            // Falls back to the JVM default locale when the configuration's locale list is empty.
            // Example: a system locale of "fa-IR" has language "fa", which gives Rtl. Hebrew may
            // report its legacy code "iw".
            val systemLocale = configuration.locales.get(0) ?: Locale.getDefault()
            systemLocale to if (
                systemLocale.language == "ar" ||
                systemLocale.language == "he" ||
                systemLocale.language == "iw" ||
                systemLocale.language == "fa" ||
                systemLocale.language == "ur"
            ) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            }
        }
    }

    // Rebuilt when the language or the configuration changes, such as a system locale switch.
    // SYSTEM reuses the context's resources unchanged.
    val resources = remember(language, configuration) {
        if (language == AppLanguage.SYSTEM) {
            context.resources
        } else {
            // Works on a copy, so the configuration other composables read is not changed. Setting
            // the layout direction from an "ar" locale makes it RTL.
            val localizedConfiguration = Configuration(configuration)
            localizedConfiguration.setLocale(locale)
            localizedConfiguration.setLayoutDirection(locale)
            context.createConfigurationContext(localizedConfiguration).resources
        }
    }

    // The direction is provided separately, so Compose layout mirrors even when SYSTEM leaves the
    // resources untouched.
    CompositionLocalProvider(
        LocalAppResources provides resources,
        LocalLayoutDirection provides direction,
        content = content,
    )
}

@Composable
fun appString(@StringRes resId: Int): String = LocalAppResources.current.getString(resId)

/**
 * The arguments are spread into getString's format overload. Example: a "%1$d" string with 3 gives
 * "3".
 */
@Composable
fun appString(@StringRes resId: Int, vararg formatArgs: Any?): String =
    LocalAppResources.current.getString(resId, *formatArgs)
