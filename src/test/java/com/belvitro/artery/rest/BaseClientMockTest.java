/*
 * Checks that creating a BaseClientMock subclass writes to standard error which mock class stands
 * in for which API class; System.err is swapped for a buffer only around the constructor and
 * restored in finally.
 */
package com.belvitro.artery.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BaseClientMockTest {

  static class ItemClientMock extends BaseClientMock {
    ItemClientMock() {
      super(BaseClient.class);
    }
  }

  @Test
  void logsWhichMockIsUsedForWhichApi() {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      new ItemClientMock();
    } finally {
      System.setErr(err);
    }

    assertTrue(captured.toString().contains(
        "Using Mock " + ItemClientMock.class.getName() + " for api " + BaseClient.class.getName()), captured.toString());
  }
}
