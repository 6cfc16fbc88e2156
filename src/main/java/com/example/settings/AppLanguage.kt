package com.example.settings

/** App display language preference; [SYSTEM] follows the device locale. */
enum class AppLanguage { SYSTEM, ENGLISH, ARABIC }
