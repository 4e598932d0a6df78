/*
 * Log severities in ascending order; LevelLogFilter compares their ordinals.
 */
package jp.dorravel.loc.torsania.app.util.log

enum class LogLevel {
    debug,
    info,
    warn,
    error,
}
