package com.intellij.javascript.debugger

/**
 * Ranges of a text (start inclusive, end exclusive) in the order of their starts, so that the range an offset falls
 * into is found by a binary search; a range added over others replaces the ones it overlaps.
 */
open class SegmentList {
  /**
   * Parallel lists: the start and end at the same index make one range.
   */
  private val starts = ArrayList<Int>()
  private val ends = ArrayList<Int>()

  val size: Int
    get() = starts.size

  open fun add(start: Int, end: Int) {
    insert(start, end)
  }

  /**
   * The index of the range the offset falls into, -1 when it is in none.
   */
  fun findSegmentIndex(offset: Int): Int {
    var low = 0
    var high = starts.size - 1
    while (low <= high) {
      // Unsigned shift, so a large sum of low and high doesn't turn negative.
      val middle = (low + high) ushr 1
      when {
        offset < starts[middle] -> high = middle - 1
        // Ends are exclusive: an offset equal to an end belongs to the next range, if one starts
        // there.
        offset >= ends[middle] -> low = middle + 1
        else -> return middle
      }
    }
    return -1
  }

  fun contains(offset: Int) = findSegmentIndex(offset) != -1

  open fun clear() {
    starts.clear()
    ends.clear()
  }

  /**
   * Puts the range at its place and returns its index; the ranges it overlaps are dropped first.
   */
  protected fun insert(start: Int, end: Int): Int {
    var index = 0
    // Ranges ending at or before the new start don't overlap it. Touching ranges are both kept.
    while (index < starts.size && ends[index] <= start) {
      index++
    }
    while (index < starts.size && starts[index] < end) {
      // Example: with 0-5, 5-10 and 10-15, adding 4-11 removes all three. Removing through
      // removeAt drops their data too.
      removeAt(index)
    }
    starts.add(index, start)
    ends.add(index, end)
    return index
  }

  protected open fun removeAt(index: Int) {
    starts.removeAt(index)
    ends.removeAt(index)
  }

  /**
   * Ranges that each carry a value, such as the object printed there.
   */
  class SegmentListWithData<T> : SegmentList() {
    private val data = ArrayList<T>()

    fun add(value: T, start: Int, end: Int) {
      // Insert returns the index after the overlapped ranges are gone, so the value lands at the
      // same index as its range.
      data.add(insert(start, end), value)
    }

    override fun add(start: Int, end: Int) {
      // A range without a value would shift the data against the ranges.
      throw UnsupportedOperationException("a range of this list needs a value")
    }

    /**
     * The value of the range the offset falls into, null when it is in none.
     */
    fun getValueByOffset(offset: Int): T? {
      val index = findSegmentIndex(offset)
      return if (index == -1) null else data[index]
    }

    override fun removeAt(index: Int) {
      super.removeAt(index)
      data.removeAt(index)
    }

    override fun clear() {
      super.clear()
      data.clear()
    }
  }
}
