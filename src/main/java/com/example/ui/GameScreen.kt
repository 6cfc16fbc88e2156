package com.example.ui

import androidx.compose.runtime.Composable
import com.example.feedback.FeedbackManager

// SKELETON: the local game screen, to be written.
@Composable
fun GridShiftRoute(viewModel: GameViewModel, feedback: FeedbackManager) {
}
