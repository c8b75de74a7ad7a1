package de.zenlevio.logging

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
