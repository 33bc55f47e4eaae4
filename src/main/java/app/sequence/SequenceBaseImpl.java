/*
 * Package-private abstract subclass of SequenceBase that adds no members of its own.
 */
package app.sequence;

abstract class SequenceBaseImpl extends SequenceBase {
}
