/*
 * Empty package-private abstract base class with no members; SequenceBaseImpl extends it.
 */
package app.sequence;

abstract class SequenceBase {
}
