/*
 * Static facade that forwards each call unchanged to SequenceOps or SequenceBuilder, giving one
 * entry point for building, filtering, dropping, joining and collecting Sequence values.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import app.function.PrefKeys;

public abstract class Sequences extends SequenceOps {

    public static Sequence asSequence(Iterator iterator){
         return SequenceBuilder.asSequence(iterator);
    }
    public static Iterable asIterable(Sequence sequence){
         return SequenceOps.asIterable(sequence);
    }

    public static Sequence drop(Sequence sequence, int n) {
        return SequenceOps.drop(sequence, n);
    }
    /**
     * Every argument, including mask and marker, is passed through as it is, so this class applies
     * no defaults itself.
     */
    public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, PrefKeys transform, int mask, Object marker) {
        return SequenceOps.joinToString$default(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }
    public static  Sequence filter(Sequence sequence, PrefKeys prefKeys){
        return SequenceOps.filter(sequence,prefKeys);
    }
    public static List toList(Sequence sequence){
        return SequenceOps.toList(sequence);
    }
}
