package com.example.ui.online

import androidx.compose.runtime.Composable

// SKELETON: the online hub screen, to be written.
@Composable
fun OnlineHubRoute(viewModel: OnlineHubViewModel, onBack: () -> Unit, onMatchJoined: (String) -> Unit) {
}
