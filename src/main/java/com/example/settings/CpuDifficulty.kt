package com.example.settings

/** Computer difficulty level; only relevant when [GameMode.VS_COMPUTER]. */
enum class CpuDifficulty { EASY, MEDIUM, HARD }
