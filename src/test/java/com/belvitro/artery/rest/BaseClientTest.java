/*
 * Exercises BaseClient's request helpers against a MockRestServiceServer bound to a plain
 * RestTemplate. Each test first registers the requests it expects, with their canned replies, then
 * calls the client, and the check after each test fails if an expected request was never sent. The
 * subclass only fixes the base URL and a JSON default content type. The tests cover URL expansion,
 * list and set mapping, raw and file replies, bodies sent by POST and PUT, interceptors, the
 * mapping of error statuses to exceptions, and how a POST marks the per-thread caching state.
 */
package com.belvitro.artery.rest;

import static org.hamcrest.Matchers.stringContainsInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.ExpectedCount.twice;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.belvitro.artery.caching.context.CacheableMethodContextHolder;
import com.belvitro.artery.rest.errorhandler.ResponseErrorHandler;
import com.belvitro.artery.rest.exception.HttpResponseException;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class BaseClientTest {
  private static final String BASE = "http://remote.test";
  private static final String ITEM = "{\"id\":1,\"name\":\"a\"}";
  /**
   * ITEM appears first and third, so the reply holds three elements with one repeat; lists keep
   * all three and sets keep two.
   */
  private static final String ITEMS = "[" + ITEM + ",{\"id\":2,\"name\":\"b\"}," + ITEM + "]";

  public record Item(int id, String name) {
  }

  /**
   * Mirrors ITEMS in order, including the repeated first item.
   */
  private static final List<Item> ITEM_BEANS = List.of(new Item(1, "a"), new Item(2, "b"), new Item(1, "a"));

  static class ItemClient extends BaseClient {
    ItemClient() {
      super(BASE);
    }

    /**
     * The tests expect application/json as the Accept header of reads and as the Content-Type of
     * sent beans.
     */
    @Override
    protected MediaType getDefaultContentType() {
      return MediaType.APPLICATION_JSON;
    }
  }

  private final RestTemplate restTemplate = new RestTemplate();
  /**
   * Requests made through restTemplate are answered by this server; by default they must arrive in
   * the order the expectations are registered.
   */
  private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
  private final ItemClient client = new ItemClient();

  {
    // Runs after the field initializers above, so restTemplate is already built; without it the
    // client would not reach the mock server.
    client.setRestTemplate(restTemplate);
  }

  @AfterEach
  void verify() {
    // Fails the test if any registered request was not sent.
    server.verify();
  }

  @Test
  void getOneExpandsTheIdAndTurnsOtherVarsIntoQuery() {
    server.expect(requestTo(BASE + "/items/7")).andExpect(method(HttpMethod.GET))
        .andExpect(header("Accept", "application/json"))
        .andRespond(withSuccess(ITEM, MediaType.APPLICATION_JSON));
    // In the map form, "id" fills the placeholder and the leftover "lang" becomes a query
    // parameter; "/" becomes %2F and "&" becomes %26, so neither value adds a path segment or a
    // query parameter.
    server.expect(requestTo(BASE + "/items/7%2F8?lang=de%26en")).andRespond(withSuccess(ITEM, MediaType.APPLICATION_JSON));

    // A single string argument fills the single placeholder.
    assertEquals(new Item(1, "a"), client.getOne("/items/{id}", "7", Item.class));
    assertEquals(new Item(1, "a"), client.getOne("/items/{id}", Map.of("id", "7/8", "lang", "de&en"), Item.class));
  }

  @Test
  void getListKeepsAllElementsAndGetSetDropsTheRepeat() {
    // twice() because both getList and getSet fetch /items.
    server.expect(twice(), requestTo(BASE + "/items")).andRespond(withSuccess(ITEMS, MediaType.APPLICATION_JSON));

    assertEquals(ITEM_BEANS, client.getList("/items", Item.class));
    // The repeated (1, "a") collapses, leaving two elements.
    assertEquals(Set.of(new Item(1, "a"), new Item(2, "b")), client.getSet("/items", Item.class));
  }

  @Test
  void getRawCarriesStatusAndHeaders() {
    URI location = URI.create(BASE + "/items/7");
    server.expect(requestTo(BASE + "/items")).andRespond(withStatus(HttpStatus.ACCEPTED).location(location));

    // Unlike getOne, getRaw returns the whole ResponseEntity, so the 202 status and the Location
    // header of this body-less reply can be checked.
    ResponseEntity<String> response = client.getRaw("/items", Map.of(), String.class);

    assertEquals(HttpStatus.ACCEPTED, response.getStatusCode());
    assertEquals(location, response.getHeaders().getLocation());
  }

  @Test
  void getFileWritesTheBodyToTheFile(@TempDir Path dir) throws Exception {
    server.expect(requestTo(BASE + "/files/7")).andRespond(withSuccess("contents", MediaType.TEXT_PLAIN));
    File file = dir.resolve("out.txt").toFile();

    client.getFile("/files/{id}", Map.of("id", "7"), file);

    assertEquals("contents", Files.readString(file.toPath()));
  }

  @Test
  void postsSendTheBodyAndMarkTheCachingState() {
    server.expect(requestTo(BASE + "/items")).andExpect(method(HttpMethod.POST))
        .andExpect(content().contentType(MediaType.APPLICATION_JSON)).andExpect(content().string(ITEM))
        .andRespond(withSuccess("{\"id\":5,\"name\":\"a\"}", MediaType.APPLICATION_JSON));
    server.expect(requestTo(BASE + "/items/7/publish")).andExpect(method(HttpMethod.POST))
        .andRespond(withSuccess("published", MediaType.TEXT_PLAIN));

    // Caching is enforced, so create leaves the state unmarked and finish returns true.
    CacheableMethodContextHolder.start(true);
    assertEquals(new Item(5, "a"), client.create("/items", new Item(1, "a")));
    assertTrue(CacheableMethodContextHolder.finish());
    // Not enforced this time, so post marks the state and finish returns false.
    CacheableMethodContextHolder.start(false);
    client.post("/items/7/publish");
    assertFalse(CacheableMethodContextHolder.finish());
  }

  @Test
  void postForListMapsTheArrayReply() {
    server.expect(requestTo(BASE + "/items/search")).andExpect(method(HttpMethod.POST)).andExpect(content().string(ITEM))
        .andRespond(withSuccess(ITEMS, MediaType.APPLICATION_JSON));

    // The bean is sent as the body and the array reply is mapped in order, keeping the repeat.
    assertEquals(ITEM_BEANS, client.postForList("/items/search", new Item(1, "a"), Item.class));
  }

  @Test
  void postFileSendsTheFileAsMultipart() {
    server.expect(requestTo(BASE + "/files")).andExpect(method(HttpMethod.POST))
        .andExpect(content().contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA))
        .andExpect(content().string(stringContainsInOrder("name=\"name\"", "report", "name=\"filename\"", "report.txt",
            "name=\"file\"; filename=\"report.txt\"", "file bytes")))
        .andRespond(withSuccess("stored", MediaType.TEXT_PLAIN));
    // Its arguments are the part name, original filename, content type and bytes; "report" and
    // "report.txt" are the values expected in the name and filename fields.
    MockMultipartFile file = new MockMultipartFile("report", "report.txt", "text/plain", "file bytes".getBytes());

    assertEquals("stored", client.postFile("/files", Map.of(), file, String.class).getBody());
  }

  @Test
  void updatePutsTheBeanOrNoBody() {
    server.expect(requestTo(BASE + "/items")).andExpect(method(HttpMethod.PUT)).andExpect(content().string(ITEM))
        .andRespond(withSuccess("{\"id\":1,\"name\":\"b\"}", MediaType.APPLICATION_JSON));
    // The map-only form of update sends a PUT with an empty body.
    server.expect(requestTo(BASE + "/items/7/touch")).andExpect(method(HttpMethod.PUT)).andExpect(content().string(""))
        .andRespond(withSuccess());

    assertEquals(new Item(1, "b"), client.update("/items", new Item(1, "a")));
    client.update("/items/{id}/touch", Map.of("id", "7"));
  }

  @Test
  void deleteSendsDeleteToTheItem() {
    server.expect(requestTo(BASE + "/items/7")).andExpect(method(HttpMethod.DELETE)).andRespond(withSuccess());

    client.delete("/items/{id}", "7");
  }

  @Test
  void attachedInterceptorAddsItsHeader() {
    server.expect(requestTo(BASE + "/items")).andExpect(header("X-Trace", "t1")).andRespond(withSuccess());
    // The interceptor must call execution.execute to pass the request on; returning without it
    // would keep the request from reaching the server.
    client.attachInterceptor((request, body, execution) -> {
      request.getHeaders().add("X-Trace", "t1");
      return execution.execute(request, body);
    });

    client.getRaw("/items", Map.of(), String.class);
  }

  @Test
  void errorRepliesBecomeHttpResponseExceptions() {
    // Set before any call, so the error replies below go through ResponseErrorHandler.
    client.setErrorHandler(new ResponseErrorHandler());
    server.expect(requestTo(BASE + "/items/7")).andRespond(withStatus(HttpStatus.NOT_FOUND).body("missing"));
    server.expect(requestTo(BASE + "/items/8")).andRespond(withStatus(HttpStatus.SERVICE_UNAVAILABLE));
    server.expect(requestTo(BASE + "/items/9")).andRespond(withStatus(HttpStatus.I_AM_A_TEAPOT));

    HttpResponseException.NotFound notFound =
        assertThrows(HttpResponseException.NotFound.class, () -> client.getOne("/items/{id}", "7", Item.class));
    assertEquals(404, notFound.getRawStatusCode());
    assertEquals("missing", notFound.getResponseBodyAsString());
    // Format: URL, method in brackets, status, then the body with a trailing space.
    assertEquals("Remote application on " + BASE + "/items/7[GET] responded with 404 : missing ", notFound.getMessage());
    assertThrows(HttpResponseException.ServiceUnavailable.class, () -> client.getOne("/items/{id}", "8", Item.class));
    // 418 has no dedicated subclass, so comparing getClass checks that the base class itself is
    // thrown.
    assertEquals(HttpResponseException.class,
        assertThrows(HttpResponseException.class, () -> client.getOne("/items/{id}", "9", Item.class)).getClass());
  }
}
