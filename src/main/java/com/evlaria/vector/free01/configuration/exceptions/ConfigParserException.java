package com.evlaria.vector.free01.configuration.exceptions;

/** General purpose exception indicating that the parser was unable to parse
*
* The Cause of the Exception indicates the failure that originated the exception
*/
public class ConfigParserException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Only a cause is taken, so the message is the cause's toString().
   */
  public ConfigParserException(Throwable cause) { super(cause);	}
}
