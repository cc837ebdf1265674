/*
 * Static helpers for Spring REST calls. The type-reference builders describe a Set or List of a
 * runtime class so generic response bodies can be deserialized. buildUrl fills path placeholders
 * and turns leftover variables into a query string.
 */
package com.belvitro.artery.rest.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.util.UriUtils;

public final class ClientUtils {
  public static <T> ParameterizedTypeReference<Set<T>> buildSetTypeReference(Class<T> clazz) {
    // A class literal cannot carry type arguments, so this hand-built ParameterizedType stands for
    // Set<clazz>; the owner type is null because Set is a top-level type.
    Type setType = new ParameterizedType() {
      @Override
      public Type[] getActualTypeArguments() {
        return new Type[] {clazz};
      }

      @Override
      public Type getRawType() {
        return Set.class;
      }

      @Override
      public Type getOwnerType() {
        return null;
      }
    };

    return ParameterizedTypeReference.forType(setType);
  }

  public static <T> ParameterizedTypeReference<List<T>> buildListTypeReference(Class<T> clazz) {
    // Same construction as the Set variant, with List as the raw type.
    Type listType = new ParameterizedType() {
      @Override
      public Type[] getActualTypeArguments() {
        return new Type[] {clazz};
      }

      @Override
      public Type getRawType() {
        return List.class;
      }

      @Override
      public Type getOwnerType() {
        return null;
      }
    };

    return ParameterizedTypeReference.forType(listType);
  }

  @NotNull
  public static String buildUrl(@NotNull String baseUrl,
                                @NotNull String url,
                                @NotNull Map<@NotNull String, @NotNull String> urlVariables) {
    // Example: url /users/{id} with id=a b and page=2 becomes /users/a%20b?page=2 before the base
    // is prepended.
    String urlWithVariables = url;
    Map<String, String> requestParams = new HashMap<>();
    // Variables without a matching {placeholder} in the URL become query parameters
    for (var variable : urlVariables.entrySet()) {
      // Null values are dropped: a matching placeholder then stays in the URL and triggers the
      // exception below, otherwise the variable is simply omitted.
      if (variable.getValue() == null) {
        continue;
      }
      String before = urlWithVariables;
      String value = UriUtils.encode(variable.getValue(), StandardCharsets.UTF_8);
      urlWithVariables = urlWithVariables.replace("{" + variable.getKey() + "}", value);
      // An unchanged string means no placeholder matched; replace substitutes every occurrence, so
      // a repeated placeholder gets the same value.
      if (before.equals(urlWithVariables)) {
        requestParams.put(variable.getKey(), value);
      }
    }
    if (urlWithVariables.contains("{") || urlWithVariables.contains("}")) {
      throw new IllegalArgumentException("The URL contains unresolvable placeholders: " + urlWithVariables);
    }

    if (!requestParams.isEmpty()) {
      urlWithVariables += "?";
      List<String> parts = new ArrayList<>();
      // HashMap iteration order is unspecified, so query parameters may appear in any order.
      for (var variable : requestParams.entrySet()) {
        if (variable.getValue() == null) {
          continue;
        }
        parts.add(variable.getKey() + "=" + variable.getValue());
      }
      urlWithVariables += String.join("&", parts);
    }

    // baseUrl is joined as is, without adding or removing a slash.
    return baseUrl + urlWithVariables;
  }

  private ClientUtils() {
  }
}
