/*
 * Abstract base for card classes, holding a reader channel and a flags word; finalize does
 * nothing.
 */
package smartcard.atr;

import reader.ccid.Channel;

@SuppressWarnings("unused")
public abstract class CardBase
{
    private Channel reader = null;
    private int flags = 0;

    @Override
    protected void finalize()
    {
    }

}
