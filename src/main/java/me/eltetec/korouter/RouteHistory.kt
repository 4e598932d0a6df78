/*
 * Keeps visited locations in a list with a cursor starting at -1; visit and replaceCurrent write
 * there, while moveBy and go only shift it within bounds.
 */
package me.eltetec.korouter

class RouteHistory {
  private val entries = mutableListOf<String>()
  private var index = -1

  fun visit(location: String): String {
    // Visiting the location already at the cursor adds nothing; from [a,b,c] at index 0, visiting
    // d yields [a,d].
    if (entries.size <= 0 || entries[index] != location) {
      index += 1
      if (entries.lastIndex < index) {
        entries.add(location)
      } else {
        // when after history entry, truncate
        entries[index] = location
        ((index + 1)..entries.lastIndex).forEachIndexed { _, _ ->
          entries.removeAt(index + 1)
        }
      }
    }

    return entries[index]
  }

  fun replaceCurrent(location: String): String {
    // With no entries yet, replacing acts as a first visit.
    if (index < 0) return visit(location)
    entries[index] = location
    return entries[index]
  }

  @Throws(OutOfHistoryRangeException::class)
  fun moveBy(value: Int): String {
    val next = index + value
    if (next < 0 || next > entries.lastIndex) {
      throw OutOfHistoryRangeException()
    }
    index = next
    return entries[index]
  }

  @Throws(OutOfHistoryRangeException::class)
  fun go(value: Int = -1): String {
    return moveBy(value)
  }
}
