package com.belvitro.artery.caching.context;

/**
 * Holds, per thread, the caching state of the cacheable method running on that thread.
 * <p>
 * Only marks that state; the caching framework that runs cacheable methods sets and reads it.
 */
public final class CacheableMethodContextHolder {

  private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

  private static final class Context {
    private boolean cachingEnforced;
    private boolean skipCaching;
  }

  /**
   * Marks that the result of the running cacheable call must not be cached, because the call changed
   * remote state, unless caching is enforced for it. Does nothing when no cacheable method runs on this thread.
   */
  public static void skipCachingIfNotEnforced() {
    Context context = CONTEXT.get();
    if (context != null && !context.cachingEnforced) {
      context.skipCaching = true;
    }
  }

  private CacheableMethodContextHolder() {
  }
}
