/*
 * Tells contact readers from contactless ones, numbered 0 and 1.
 */
package smartcard.core;

enum ReaderType {
    Contact(0), ContactLess(1);
    private final int value;

    ReaderType(int value){
        this.value = value;
    }
}
