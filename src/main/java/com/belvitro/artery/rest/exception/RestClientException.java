/*
 * Unchecked exception that wraps a lower-level cause with a descriptive message.
 */
package com.belvitro.artery.rest.exception;

public class RestClientException extends RuntimeException {
  public RestClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
