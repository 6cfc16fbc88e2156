/*
 * A no-argument callback that asks the view model to open the result dialog.
 */
package com.example.ui

internal class OpenResultDialogHandler(
    private val viewModel: GameViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openResultDialog()
}
