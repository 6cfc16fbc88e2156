/*
 * A no-argument callback that asks the view model to dismiss the result dialog.
 */
package com.example.ui

internal class DismissResultDialogHandler(
    private val viewModel: GameViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissResultDialog()
}
