package com.example.settings

/** Where the opposing player comes from. */
enum class GameMode { LOCAL_2P, VS_COMPUTER }
