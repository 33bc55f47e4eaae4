package app.sequence

import kotlin.sequences.Sequence

internal abstract class SequenceBuilder: SequenceBaseImpl() {
                
    /**
     * asSequence hands out the same iterator on every call, hence the once-only wrapper.
     */
    companion object {
                
        /**
         * Creates a sequence that returns the elements of this iterator.
         * The sequence is constrained to be iterated only once.
         *
         */
        @JvmStatic
        fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()
        
        /**
         * Wraps this sequence so that it can be iterated only once,
         * unless it is already wrapped.
         * 
         */
        @JvmStatic
        public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
            // Already-constrained sequences are returned as they are, so repeated calls never
            // stack wrappers.
            return when (this) {
                is ConstrainedSequence -> this
                else -> ConstrainedSequence(this)
            }
        }

        

    }

}
