/*
 * Checked exception that carries a DecodeStates code. Only the DecodeStates constructor sets the
 * code, and every other constructor leaves it at OK.
 */
package ru.galtatra.protocol.sa;

import ru.galtatra.protocol.sa.enums.DecodeStates;

public class SAException extends Exception {
  private static final long serialVersionUID = 1614452328453984118L;
  
  DecodeStates value = DecodeStates.OK;
  public SAException() {
    super();
  }

  /**
   * The code is stored without any message or cause.
   */
  public SAException(DecodeStates error){
	value = error;
  }
  
  public SAException(Exception cause) {
    super(cause);
  }

  public SAException(String message) {
    super(message);
  }

  public SAException(Throwable cause) {
    super(cause);
  }

  public SAException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public DecodeStates getError(){
	  return value;
  }
}
