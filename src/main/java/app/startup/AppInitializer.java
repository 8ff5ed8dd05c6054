/*
 * Singleton that creates Initializer components and caches their results. initializeFromManifest
 * reads the meta-data of the InitializationProvider entry, and discoverComponents keeps the keys
 * whose value equals the startup string resource. It loads those keys as classes and passes each
 * to initializeComponent. initializeComponent creates dependencies first, depth-first, and caches
 * every result in componentCache so each class is created once per instance, while the
 * initializing set catches cycles. getComponent serves lazy lookups under the shared lock.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppInitializer {

  /**
   * volatile so the double-checked read in getInstance sees a fully constructed instance.
   */
  public static volatile AppInitializer instance;
  public static final Object lock = new Object();
  public final Context appContext;
  public final Set<Class<? extends Initializer>> discoveredComponents;
  public final Map<Class<?>, Object> componentCache;

  public AppInitializer(Context appContext) {
    this.appContext = appContext.getApplicationContext();
    discoveredComponents = new HashSet<>();
    componentCache = new HashMap<>();
  }

  public static AppInitializer getInstance(Context context) {
    // Only the first call's context is used; later calls return the existing instance and ignore
    // their argument.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new AppInitializer(context);
        }
      }
    }
    return instance;
  }

  public void initializeFromManifest() {
    try {
      p1.b_2.a("Startup");
      ComponentName provider =
              new ComponentName(
                      appContext.getPackageName(),
                      InitializationProvider.class.getName());
      ProviderInfo providerInfo =
              appContext
                      .getPackageManager()
                      .getProviderInfo(provider, PackageManager.GET_META_DATA);
      Bundle metadata = providerInfo.metaData;
      discoverComponents(metadata);
    } catch (PackageManager.NameNotFoundException exception) {
      // A missing InitializationProvider entry surfaces as an unchecked StartupException.
      throw new StartupException(exception);
    } finally {
      p1.b_2.b();
    }
  }

  public void discoverComponents(Bundle metadata) {
    String startup = appContext.getString(StartupResources.metadataKeyResId);
    if (metadata != null) {
      try {
        // One initializing set is shared by the whole pass, so the cycle checks span every
        // discovered component.
        Set<Class<?>> initializing = new HashSet<>();
        Set<String> keys = metadata.keySet();
        for (String key : keys) {
          String value = metadata.getString(key, null);
          if (startup.equals(value)) {
            Class<?> current = Class.forName(key);
            // Keys whose value matches but whose class is not an Initializer are skipped without
            // error.
            if (Initializer.class.isAssignableFrom(current)) {
              Class<? extends Initializer> component = (Class<? extends Initializer>) current;
              discoveredComponents.add(component);
            }
          }
        }
        for (Class<? extends Initializer> component : discoveredComponents) {
          initializeComponent(component, initializing);
        }
      } catch (ClassNotFoundException exception) {
        throw new StartupException(exception);
      }
    }
  }

  public Object getComponent(Class<?> component) {
    synchronized (lock) {
      // A cached null also reaches initializeComponent, which finds the key present and returns
      // the cached null without creating anything.
      Object instance = componentCache.get(component);
      if (instance == null) {
        instance = initializeComponent(component, new HashSet<Class<?>>());
      }
      return instance;
    }
  }

  public final Object initializeComponent(Class<?> component, Set<Class<?>> initializing) {
    boolean traceStarted = p1.b_2.d();
    try {
      if (traceStarted) {
        p1.b_2.a(component.getSimpleName());
      }

      // If A depends on B and B depends on A, the nested call for A throws here. That throw
      // happens inside B's try, so it surfaces wrapped in StartupException twice.
      if (initializing.contains(component)) {
        String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
        throw new IllegalStateException(message);
      }
      Object result;
      if (!componentCache.containsKey(component)) {
        initializing.add(component);
        try {
          // Needs an accessible no-argument constructor; otherwise the reflective failure is
          // wrapped in StartupException.
          Initializer<?> initializer = (Initializer<?>) component.getDeclaredConstructor().newInstance();
          List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class<? extends Initializer<?>> dependency : dependencies) {
              if (!componentCache.containsKey(dependency)) {
                initializeComponent(dependency, initializing);
              }
            }
          }
          // create runs only after every dependency is cached, and its result is cached only if
          // create returns normally.
          result = initializer.create(appContext);
          initializing.remove(component);
          componentCache.put(component, result);
        } catch (Throwable throwable) {
          throw new StartupException(throwable);
        }
      } else {
        result = componentCache.get(component);
      }
      return result;
    } finally {
      p1.b_2.b();
    }
  }

  public Object obtainComponent(Class<?> component) {
    return getComponent(component);
  }

  public boolean isDiscovered(Class<?> component) {
    return discoveredComponents.contains(component);
  }
}
