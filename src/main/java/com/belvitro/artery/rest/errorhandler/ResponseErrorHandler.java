/*
 * Turns an error response from a Spring REST client into a thrown exception: it reads the body and
 * charset, logs a summary naming the URL, method, status code and body text, then throws the
 * HttpResponseException subtype matched to the status.
 */
package com.belvitro.artery.rest.errorhandler;

import com.belvitro.artery.rest.exception.HttpResponseException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

public class ResponseErrorHandler extends DefaultResponseErrorHandler {
  private static final Logger log = LoggerFactory.getLogger(ResponseErrorHandler.class);

  @Override
  public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
    byte[] body = getResponseBody(response);
    Charset charset = getCharset(response);
    // getCharset yields null when the response declares no charset, so the body is then decoded
    // with the platform default.
    if (charset == null) {
      charset = Charset.defaultCharset();
    }
    HttpStatus httpStatus = response.getStatusCode();
    String message = String.format("Remote application on %s[%s] responded with %s : %s ",
                                   url,
                                   method,
                                   httpStatus.value(),
                                   new String(body, charset));

    log.error(message);

    String statusText = response.getStatusText();
    HttpHeaders headers = response.getHeaders();
    // The message that was logged, with the decoded body, becomes the exception message.
    throw HttpResponseException.create(message, httpStatus, statusText, headers, body, charset);
  }
}
