/*
 * Base checked exception of the T=1 layer, extending the card-level exception.
 */
package smartcard.t1;

import smartcard.atr.CardException;

public class T1Exception extends CardException
{
    public T1Exception()
    {
        super();
    }

    public T1Exception(String s)
    {
        super(s);
    }
}
