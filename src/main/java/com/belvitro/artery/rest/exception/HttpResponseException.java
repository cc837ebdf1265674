/*
 * Unchecked exceptions for failed HTTP responses, carrying message, status code, status text,
 * headers, raw body and charset. The static create factory maps a status to one of eight nested
 * subclasses, so callers can catch, say, NotFound alone. Each subclass fixes its own status and
 * calls the HttpStatus constructor, which delegates to the int constructor and so to the Spring
 * base class. Statuses without a subclass produce the base type.
 */
package com.belvitro.artery.rest.exception;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestClientResponseException;

public class HttpResponseException extends RestClientResponseException {
  /**
   * Takes the raw numeric code, so it can also be used for codes that have no HttpStatus constant.
   */
  public HttpResponseException(String message,
                               int statusCode,
                               String statusText,
                               HttpHeaders responseHeaders,
                               byte[] responseBody,
                               Charset responseCharset) {
    super(message, statusCode, statusText, responseHeaders, responseBody, responseCharset);
  }

  public HttpResponseException(String message,
                               HttpStatus httpStatus,
                               String statusText,
                               HttpHeaders responseHeaders,
                               byte[] responseBody,
                               Charset responseCharset) {
    // Converts the enum to its numeric code, e.g. NOT_FOUND becomes 404, before passing everything
    // on.
    this(message, httpStatus.value(), statusText, responseHeaders, responseBody, responseCharset);
  }

  /**
   * Charset may be null here; it is handed unchanged to whichever constructor is chosen.
   */
  public static HttpResponseException create(String message,
                                             HttpStatus httpStatus,
                                             String statusText,
                                             HttpHeaders headers,
                                             byte[] body,
                                             @Nullable Charset charset) {
    // A null httpStatus makes this enum switch throw NullPointerException rather than reach the
    // default branch.
    return switch (httpStatus) {
      case BAD_REQUEST -> new BadRequest(message, statusText, headers, body, charset);
      case UNAUTHORIZED -> new Unauthorized(message, statusText, headers, body, charset);
      case FORBIDDEN -> new Forbidden(message, statusText, headers, body, charset);
      case NOT_FOUND -> new NotFound(message, statusText, headers, body, charset);
      case CONFLICT -> new Conflict(message, statusText, headers, body, charset);
      case TOO_MANY_REQUESTS -> new TooManyRequests(message, statusText, headers, body, charset);
      case INTERNAL_SERVER_ERROR -> new InternalServerError(message, statusText, headers, body, charset);
      case SERVICE_UNAVAILABLE -> new ServiceUnavailable(message, statusText, headers, body, charset);
      // Any other status, e.g. 418 or 502, keeps its own code on the base class, so callers that
      // catch only the named subclasses will not see it.
      default -> new HttpResponseException(message, httpStatus, statusText, headers, body, charset);
    };
  }

  /**
   * The nested subclasses differ only in the status they hardcode; keep each one in step with its
   * case in create, or the factory and the type will disagree.
   */
  public static class BadRequest extends HttpResponseException {
    public BadRequest(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.BAD_REQUEST, statusText, headers, body, charset);
    }
  }

  public static class Unauthorized extends HttpResponseException {
    public Unauthorized(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.UNAUTHORIZED, statusText, headers, body, charset);
    }
  }

  public static class Forbidden extends HttpResponseException {
    public Forbidden(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.FORBIDDEN, statusText, headers, body, charset);
    }
  }

  public static class NotFound extends HttpResponseException {
    public NotFound(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.NOT_FOUND, statusText, headers, body, charset);
    }
  }

  public static class Conflict extends HttpResponseException {
    public Conflict(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.CONFLICT, statusText, headers, body, charset);
    }
  }

  public static class TooManyRequests extends HttpResponseException {
    public TooManyRequests(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.TOO_MANY_REQUESTS, statusText, headers, body, charset);
    }
  }

  /**
   * Covers only 500; other 5xx codes fall to the base class.
   */
  public static class InternalServerError extends HttpResponseException {
    public InternalServerError(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.INTERNAL_SERVER_ERROR, statusText, headers, body, charset);
    }
  }

  public static class ServiceUnavailable extends HttpResponseException {
    public ServiceUnavailable(String message, String statusText, HttpHeaders headers, byte[] body, Charset charset) {
      super(message, HttpStatus.SERVICE_UNAVAILABLE, statusText, headers, body, charset);
    }
  }
}
