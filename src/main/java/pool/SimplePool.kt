/*
 * Stores up to maxPoolSize released objects in a fixed array used as a stack. acquire returns the
 * most recently released instance, or null when the pool is empty.
 */
package pool

import androidx.core.util.Pools.Pool

class SimplePool<T : Any>(maxPoolSize: Int) : Pool<T> {
    private val pool: Array<Any?>
    private var size = 0
    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxPoolSize)
    }
    private operator fun contains(instance: Any?): Boolean {
        for (i in 0 until this.size) if (pool[i] === instance) return true
        return false
    }
    override fun release(instance: T): Boolean {
        // A duplicate is found by identity in a linear scan and throws IllegalStateException; a
        // full pool returns false and keeps nothing.
        check(!contains(instance)) { "Already in the pool!" }
        if (this.size < this.pool.size) {
            this.pool[this.size] = instance
            this.size++
            return true
        }
        return false
    }
    override fun acquire(): T? {
        if (this.size > 0) {
            val lastPooledIndex: Int = this.size - 1
            val instance: T = pool[lastPooledIndex] as T
            // Clearing the slot keeps the pool from holding a reference to an object it has handed
            // out.
            this.pool[lastPooledIndex] = null
            this.size--
            return instance
        }
        return null
    }
}
