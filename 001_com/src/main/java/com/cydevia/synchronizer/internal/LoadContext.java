/*
 * Binds a proxy to a fixed collection of keys, so later loads need only the item ids.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class LoadContext {
  @NotNull
  private final IProxy proxy;
  @NotNull
  private final Collection<String> keys;

  public LoadContext(@NotNull IProxy proxy, @NotNull Collection<String> keys) {
    this.proxy = proxy;
    this.keys = keys;
  }

  @NotNull
  public Collection<TransferItem> loadItems(@NotNull Collection<String> ids) {
    // The stored keys go to the proxy with every call, so every load through this context asks for
    // the same keys.
    return proxy.getItems(ids, keys);
  }

}
