/*
 * A Sequence that can also return a Sequence for a given int size.
 */
package app.sequence;

public interface ChunkedSequence extends Sequence {
   Sequence chunked(int size);
}
