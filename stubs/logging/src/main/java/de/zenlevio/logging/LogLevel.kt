// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
