/*
 * Lazily maps a wrapped sequence through a function, applied once per next() call; each iterator()
 * call starts a fresh pass over the source.
 */
package app.sequence

import kotlin.sequences.Sequence

public class TransformingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        // Each returned iterator owns its own source iterator, so separate passes never share
        // position.
        private val iterator = sequence.iterator()
        override fun next(): R {
            return transformer(iterator.next())
        }

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }
    }

    
}
