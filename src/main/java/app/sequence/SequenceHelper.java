/*
 * Package-private abstract subclass of SequenceBuilder that declares no members of its own.
 */
package app.sequence;

abstract class SequenceHelper extends SequenceBuilder {
}
