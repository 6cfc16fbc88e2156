/*
 * Passes a chosen CPU difficulty straight on to the view model.
 */
package com.example.ui

import com.example.settings.CpuDifficulty

internal class CpuDifficultyHandler(
    private val viewModel: GameViewModel,
) : (CpuDifficulty) -> Unit {
    override fun invoke(difficulty: CpuDifficulty) = viewModel.updateCpuDifficulty(difficulty)
}
