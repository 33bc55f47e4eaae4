/*
 * Checked card-level exception with an optional message; T1Exception derives from it.
 */
package smartcard.atr;

public class CardException extends Exception
{
    public CardException()
    {
        super();
    }

    public CardException(String s)
    {
        super(s);
    }
}
