/*
 * Passes the chosen app language straight on to the view model.
 */
package com.example.ui

import com.example.settings.AppLanguage

internal class LanguageHandler(
    private val viewModel: GameViewModel,
) : (AppLanguage) -> Unit {
    override fun invoke(language: AppLanguage) = viewModel.updateLanguage(language)
}
