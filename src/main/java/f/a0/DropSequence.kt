/*
 * A lazy sequence that skips the first count items of its source and rejects a negative count at
 * construction. Chained drops fold into one wrapper over the original source.
 */
package f.a0

/**
 *  @Description: 列表前面<i>n</i>个需要删除的数据序列
 */
class DropSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DropTakeSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): Sequence<T> {
        val countTotal = count + n
        // Adding the counts can overflow: with count = Int.MAX_VALUE and n = 1, the sum wraps
        // negative. In that case a new layer is built over this sequence instead.
        return if (countTotal < 0) DropSequence(this, n)
        else DropSequence(sequence, countTotal)
    }

    //用来删除前面前n个数据的迭代器
    override fun iterator(): Iterator<T> = object : Iterator<T> {

        private val iterator = sequence.iterator()
        private var remaining = count
        private fun skipDropped() {
            while (remaining > 0 && iterator.hasNext()) {
                iterator.next()
                remaining--
            }
        }

        override fun hasNext(): Boolean {
            skipDropped()
            return iterator.hasNext()
        }

        override fun next(): T {
            skipDropped()
            return iterator.next()
        }
    }
}
