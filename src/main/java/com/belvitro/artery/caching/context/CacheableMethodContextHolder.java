package com.belvitro.artery.caching.context;

/**
 * Holds, per thread, the caching state of the cacheable method running on that thread.
 * <p>
 * The caching framework that runs cacheable methods starts and finishes that state; calls that change remote state mark it.
 */
public final class CacheableMethodContextHolder {

  /**
   * One state per thread, so cacheable methods running on different threads never see each other's
   * marks.
   */
  private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

  private static final class Context {
    private boolean cachingEnforced;
    private boolean skipCaching;
  }

  /**
   * Starts the caching state of a cacheable method on this thread; called before the method runs.
   */
  public static void start(boolean cachingEnforced) {
    Context context = new Context();
    context.cachingEnforced = cachingEnforced;
    // Replaces any state already on this thread, so a nested start overwrites the outer method's
    // state rather than stacking on it.
    CONTEXT.set(context);
  }

  /**
   * Finishes the caching state started on this thread and returns whether the method's result may be cached.
   */
  public static boolean finish() {
    Context context = CONTEXT.get();
    // Removed before returning, so a pooled thread carries no state into its next task; a second
    // finish then sees no state and returns true.
    CONTEXT.remove();
    // With no state started on this thread, the result counts as cacheable.
    return context == null || !context.skipCaching;
  }

  /**
   * Marks that the result of the running cacheable call must not be cached, because the call changed
   * remote state, unless caching is enforced for it. Does nothing when no cacheable method runs on this thread.
   */
  public static void skipCachingIfNotEnforced() {
    Context context = CONTEXT.get();
    // Enforced caching ignores the mark, so finish still returns true after remote changes.
    if (context != null && !context.cachingEnforced) {
      context.skipCaching = true;
    }
  }

  private CacheableMethodContextHolder() {
  }
}
