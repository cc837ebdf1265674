/*
 * Checks ClientUtils.buildUrl: a variable named in the path fills its placeholder, the other
 * variables become percent-encoded query parameters, and a placeholder left unfilled makes it
 * throw with the partly filled path in the message.
 */
package com.belvitro.artery.rest.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientUtilsTest {

  @Test
  void buildUrlFillsPlaceholdersAndQueryAndRejectsUnresolvedOnes() {
    Map<String, String> vars = new HashMap<>();
    vars.put("id", "7");
    vars.put("lang", "de");
    // Left out of the query, as the first expected URL shows.
    vars.put("page", null);

    assertEquals("http://remote.test/items/7?lang=de", ClientUtils.buildUrl("http://remote.test", "/items/{id}", vars));
    assertEquals("http://remote.test/items/a%2Fb?q=c%26d%3De%20f%3F",
        ClientUtils.buildUrl("http://remote.test", "/items/{id}", Map.of("id", "a/b", "q", "c&d=e f?")));

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> ClientUtils.buildUrl("http://remote.test", "/items/{id}/parts/{part}", vars));
    assertTrue(e.getMessage().contains("/items/7/parts/{part}"), e.getMessage());
  }
}
