package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

/**
 * Checked exception raised by JSONProcessor. ServiceMessageHandler catches it and turns it into
 * error flags. The constructors are protected, so only this package can create it.
 */
public final class MessageProcessException extends Exception
{
	private static final long 		serialVersionUID 		= 1L;
	
	/**
	 * Constructs a new {@code MessageProcessException} with the current stack trace and the specified detail message.
	 * 
	 * @param  detailMessage the detail message for this exception.
	 */
	protected MessageProcessException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Constructs a new {@code MessageProcessException} with the current stack trace, the specified detail message and the
	 * specified cause.
	 * 
	 * @param detailMessage the detail message for this exception.
	 * @param throwable the cause of this exception.
	 */
	protected MessageProcessException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
