/*
 * Lets a sequence supply its own drop of the first n items.
 */
package f.a0

/**
 *  @Description: 可删除前面<i>n</i>个数据的序列
 */
interface DropTakeSequence<T> {
    fun drop(n: Int): Sequence<T>
}
