/*
 * Wraps a Spring RestTemplate, supplied after construction, in typed GET, POST, PUT and DELETE
 * helpers. Each request builds its URI from baseUrl, a path template and a variable map via
 * ClientUtils.buildUrl. Most requests attach an Accept header, and writes also a Content-Type
 * header, both derived from the overridable default media type. Convenience overloads funnel into
 * a few core methods (getRaw, postRaw, postFile, update, delete), and most then return only the
 * response body. Every POST, PUT and DELETE first calls
 * CacheableMethodContextHolder.skipCachingIfNotEnforced(), and setRestTemplate must run before any
 * request, setErrorHandler or attachInterceptor.
 */
package com.belvitro.artery.rest;

import com.belvitro.artery.caching.context.CacheableMethodContextHolder;
import com.belvitro.artery.rest.exception.RestClientException;
import com.belvitro.artery.rest.utils.ClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Abstract base class for REST clients to remote services.
 */
public abstract class BaseClient {

	/**
	 * Fixed at construction and passed to ClientUtils.buildUrl for every request URI.
	 */
	private final String baseUrl;
	/**
	 * Starts null and is set only through setRestTemplate; getRestTemplate returns it as is, so a
	 * request made before it is set throws NullPointerException.
	 */
	private RestTemplate restTemplate;

	protected BaseClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns the {@code HTTP GET} response, expanding the path variables in the given URI template
	 * @return the {@link ResponseEntity}
	 */
	@NotNull
	public <T> ResponseEntity<T> getRaw(@NotNull String url, @NotNull Map<String, String> vars, @NotNull ParameterizedTypeReference<T> responseType) {
		// If the built string is not a valid URI, URI.create throws IllegalArgumentException
		// before any request is sent.
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));

		// A GET carries only the Accept header and no body; the type reference lets generic bodies
		// such as List<T> be deserialized despite erasure.
		return getRestTemplate().exchange(new RequestEntity<>(createAcceptHeader(), HttpMethod.GET, uri), responseType);
	}

	/**
	 * Returns the {@code HTTP GET} response, expanding the path variables in the given URI template
	 * @return the {@link ResponseEntity}
	 */
	@NotNull
	public <T> ResponseEntity<T> getRaw(@NotNull String url, @NotNull Map<String, String> vars, @NotNull Class<T> responseType) {
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));

		// Same request as the type-reference overload, for body types a plain Class can express.
		return getRestTemplate().exchange(new RequestEntity<>(createAcceptHeader(), HttpMethod.GET, uri), responseType);
	}

	/**
	 * Executes an {@code HTTP GET} and hands the response to the given extractor
	 */
	public void getRaw(@NotNull String url, @NotNull Map<String, String> vars, @Nullable ResponseExtractor<?> responseExtractor) {
		// Unlike the other getRaw overloads, no request callback is passed, so no default Accept
		// header is set; the extractor reads the raw response, and with a null extractor the body
		// is not read here.
		getRestTemplate().execute(URI.create(ClientUtils.buildUrl(baseUrl, url, vars)), HttpMethod.GET, null, responseExtractor);
	}

	/**
	 * Attempts to fetch an object. Returns null only when the web service return null.
	 */
	@Nullable
	public <T> T getOne(@NotNull String url, @NotNull Class<T> responseType) {
		return getOne(url, new HashMap<>(), responseType);
	}

	@Nullable
	public <T> T getOne(@NotNull String url, @NotNull Map<String, String> vars, @NotNull Class<T> responseType) {
		// Status and headers are dropped; the result is null when the response has no body.
		return getRaw(url, vars, responseType).getBody();
	}

	@Nullable
	public <T> T getOne(@NotNull String url, @NotNull String id, @NotNull Class<T> responseType) {
		Map<String, String> vars = new HashMap<>();
		// The id is bound under the key "id", so url must use a variable of that name.
		vars.put("id", id);
		return getOne(url, vars, responseType);
	}

	@Nullable
	public <T> List<T> getList(@NotNull String url, @NotNull Class<T> responseType) {
		return getList(url, new HashMap<>(), responseType);
	}

	@Nullable
	public <T> List<T> getList(@NotNull String url, @NotNull Map<String, String> vars, @NotNull Class<T> responseType) {
		// A List<T> type reference is needed because Class<T> alone cannot describe the element
		// type after erasure.
		return getRaw(url, vars, ClientUtils.buildListTypeReference(responseType)).getBody();
	}

	@Nullable
	public <T> Set<T> getSet(@NotNull String url, @NotNull Class<T> responseType) {
		return getSet(url, new HashMap<>(), responseType);
	}

	@Nullable
	public <T> Set<T> getSet(@NotNull String url, @NotNull Map<String, String> vars, @NotNull Class<T> responseType) {
		// Same as getList, but the body is read as a Set<T>.
		return getRaw(url, vars, ClientUtils.buildSetTypeReference(responseType)).getBody();
	}

	public void getFile(@NotNull String url, @NotNull Map<String, String> vars, @NotNull File outputFile) {
		getRaw(url, vars, response -> {
			// FileOutputStream truncates an existing outputFile; try-with-resources closes it even
			// if the copy fails, and the IOException propagates through the extractor.
			try (OutputStream outputStream = new FileOutputStream(outputFile)) {
				StreamUtils.copy(response.getBody(), outputStream);
			}
			// Nothing is extracted because the body has already been written to the file.
			return null;
		});
	}

	@NotNull
	public <T, U> ResponseEntity<T> postRaw(@NotNull String url, @NotNull Map<String, String> vars, @Nullable U postEntity, @NotNull Class<T> responseType) {
		// Runs before the request is built or sent, so the caching context is updated even if the
		// request later fails.
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		// A null postEntity sends no body; Content-Type is added only when getDefaultContentType
		// is non-null.
		final HttpEntity<U> requestEntity = new HttpEntity<>(postEntity, createAcceptAndContentTypeHeaders());

		return getRestTemplate().exchange(URI.create(ClientUtils.buildUrl(baseUrl, url, vars)),
				HttpMethod.POST, requestEntity, responseType);
	}

	@NotNull
	public <T, U> ResponseEntity<T> postRaw(@NotNull String url, @NotNull Map<String, String> vars, @Nullable U postEntity,
											@NotNull ParameterizedTypeReference<T> responseType) {
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		final HttpEntity<U> requestEntity = new HttpEntity<>(postEntity, createAcceptAndContentTypeHeaders());
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));
		return getRestTemplate().exchange(uri, HttpMethod.POST, requestEntity, responseType);
	}

	public void postRaw(@NotNull String url, @NotNull Map<String, String> vars) {
		// Void.class discards any response body, and the ResponseEntity itself is not returned.
		postRaw(url, vars, null, Void.class);
	}

	@NotNull
	public <T, U> ResponseEntity<T> postRaw(@NotNull String url, @Nullable U postEntity, @NotNull Class<T> responseType) {
		return postRaw(url, new HashMap<>(), postEntity, responseType);
	}

	public void post(@NotNull String url) {
		// With a null entity and Void response type, the result is always null and is ignored.
		post(url, null, Void.class);
	}

	@Nullable
	public <T, U> T post(@NotNull String url, @Nullable U postEntity, @NotNull Class<T> responseType) {
		return post(url, new HashMap<>(), postEntity, responseType);
	}

	@Nullable
	public <T, U> T post(@NotNull String url, @NotNull Map<String, String> vars, @Nullable U postEntity, @NotNull Class<T> responseType) {
		return postRaw(url, vars, postEntity, responseType).getBody();
	}


	public void postFile(@NotNull String url, @NotNull Map<String, String> vars, @NotNull MultipartFile file) {
		this.postFile(url, vars, file, Void.class);
	}

	@NotNull
	public <T> ResponseEntity<T> postFile(@NotNull String url, @NotNull Map<String, String> vars, @NotNull MultipartFile file,
										  @NotNull Class<T> responseType) {
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		// the multipart body expects files as Resource, so the file contents are converted below
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
		// Plain form parts sent alongside the file part.
		map.add("name", file.getName());
		map.add("filename", file.getOriginalFilename());
		final ByteArrayResource contentsAsResource;
		try {
			// ByteArrayResource reports no filename by default, and Spring's multipart writer only
			// puts a filename in the part's Content-Disposition when the resource returns one.
			contentsAsResource = new ByteArrayResource(file.getBytes()) {
				@Override
				public String getFilename() {
					return file.getOriginalFilename();
				}
			};
		} catch (IOException e) {
			// A read failure is wrapped in the unchecked RestClientException and no request is
			// sent.
			throw new RestClientException("Error reading contents of file", e);
		}

		map.add("file", contentsAsResource);

		// No default Accept or Content-Type headers are set here; RestTemplate writes the map as
		// multipart because it holds a Resource part.
		return getRestTemplate().postForEntity(URI.create(ClientUtils.buildUrl(baseUrl, url, vars)), map, responseType);
	}

	@Nullable
	public <T, U> List<T> postForList(@NotNull String url, @Nullable U postEntity, @NotNull Class<T> responseType) {

		// Uses an empty variable map and a List<T> type reference so the response elements are
		// read as T.
		return postRaw(url, new HashMap<>(), postEntity, ClientUtils.buildListTypeReference(responseType)).getBody();
	}

	@Nullable
	public <T, U> List<T> postForList(@NotNull String url, @NotNull Map<String, String> vars, @Nullable U postEntity, @NotNull Class<T> responseType) {
		return postRaw(url, vars, postEntity, ClientUtils.buildListTypeReference(responseType)).getBody();
	}

	@Nullable
	public <T> List<T> postForList(@NotNull String url, @NotNull Class<T> responseType) {
		// Sends a POST with no body and reads the response as List<T>.
		return postRaw(url, new HashMap<>(), null, ClientUtils.buildListTypeReference(responseType)).getBody();
	}

	@Nullable
	public <T> T create(@NotNull String url, @NotNull T bean) {
		return create(url, new HashMap<>(), bean);
	}

	@Nullable
	public <T> T create(@NotNull String url, @NotNull Map<String, String> vars, @NotNull T bean) {
		// The response is read into the bean's runtime class; for example, passing an instance of
		// a subclass expects that subclass back.
		return post(url, vars, bean, (Class<T>) bean.getClass());
	}

	@Nullable
	public <T> T update(@NotNull String url, @NotNull Map<String, String> vars, @NotNull T bean) {
		// Runs before the PUT is built, as in postRaw.
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		final HttpEntity<T> requestEntity = new HttpEntity<>(bean, createAcceptAndContentTypeHeaders());
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));
		// As in create, the response type is the bean's runtime class, so the request and response
		// share one type.
		return getRestTemplate().exchange(uri, HttpMethod.PUT, requestEntity, (Class<T>) bean.getClass()).getBody();
	}

	public void update(@NotNull String url, @NotNull Map<String, String> vars) {
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));
		// The PUT has no body, but the Accept and Content-Type headers are still attached.
		getRestTemplate().exchange(uri, HttpMethod.PUT, new HttpEntity<>(null, createAcceptAndContentTypeHeaders()), Void.class);
	}

	@Nullable
	public <T> T update(@NotNull String url, @NotNull T bean) {
		return update(url, new HashMap<>(), bean);
	}

	@Nullable
	public <T, U> T update(@NotNull String url, @NotNull Map<String, String> vars, @Nullable U putEntity, @NotNull Class<T> responseType) {
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));
		final HttpEntity<U> requestEntity = new HttpEntity<>(putEntity, createAcceptAndContentTypeHeaders());
		// Unlike the bean overloads, the request and response types here are independent.
		return getRestTemplate().exchange(uri, HttpMethod.PUT, requestEntity, responseType).getBody();
	}

	public void delete(@NotNull String url, @NotNull Map<String, String> vars) {
		CacheableMethodContextHolder.skipCachingIfNotEnforced();
		URI uri = URI.create(ClientUtils.buildUrl(baseUrl, url, vars));
		// The DELETE is sent without the default headers and any response body is ignored.
		getRestTemplate().delete(uri);
	}

	public void delete(@NotNull String url, @NotNull String id) {
		Map<String, String> vars = new HashMap<>();
		// Same "id" binding as getOne, so url must use a variable of that name.
		vars.put("id", id);
		delete(url, vars);
	}

	public void setErrorHandler(@NotNull DefaultResponseErrorHandler errorHandler) {
		// Replaces the handler on the current template, so it applies to every later request and
		// needs setRestTemplate to have run first.
		getRestTemplate().setErrorHandler(errorHandler);
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public final void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public final void attachInterceptor(ClientHttpRequestInterceptor... additionalInterceptors) {
		// The current interceptors are read, the new ones appended after them in argument order,
		// and the list written back; calling twice with the same interceptor registers it twice.
		final List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
		Collections.addAll(interceptors, additionalInterceptors);
		restTemplate.setInterceptors(interceptors);
	}

	/**
	 * The {@link MediaType} accepted by default by this client, {@code null} means: no default accept type
	 */
	@Nullable
	protected MediaType getDefaultContentType() {
		// Subclasses override this to turn on default Accept and Content-Type headers.
		return null;
	}

	/**
	 * The {@link MediaType}s for accepted types by default by this client. List can also be empty.
	 * <p>
	 * By default a one element list using {@link #getDefaultContentType()} result.
	 */
	@NotNull
	protected List<MediaType> getDefaultAcceptTypes() {
		// getDefaultContentType is called twice, so an override must return the same value on each
		// call.
		return getDefaultContentType() != null ? Collections.singletonList(getDefaultContentType()) : new ArrayList<>();
	}


	private HttpHeaders createAcceptHeader() {
		HttpHeaders httpHeaders = new HttpHeaders();
		// With no default types the headers stay empty, so setAccept is never given an empty list.
		if (getDefaultAcceptTypes().isEmpty()) return httpHeaders;

		httpHeaders.setAccept(getDefaultAcceptTypes());
		return httpHeaders;
	}

	private HttpHeaders createAcceptAndContentTypeHeaders() {
		HttpHeaders httpHeaders = createAcceptHeader();
		// Only the write helpers use this, so GET requests never carry a Content-Type.
		if (getDefaultContentType() != null) httpHeaders.setContentType(getDefaultContentType());
		return httpHeaders;
	}

}
