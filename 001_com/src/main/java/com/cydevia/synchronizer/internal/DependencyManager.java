/*
 * Tracks which items are waiting for other items to be synchronized first, and reports the waiting
 * items once those others are resolved. currentSystem, currentTask and currentItem set the context
 * that trackDependency reads, so they must be called before it. Each dependency is filed under the
 * current task and the system of the given side. resolve marks an id as done per system, across
 * all tasks, and getResolvedDependencies joins the two records. Example: with left system S1 and
 * left item A current, trackDependency(LEFT, "B") files A under B; after resolve("S1", "B"),
 * getResolvedDependencies(task, "S1") returns {A}.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IDependencyManager;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.ISynchronizationTask;
import com.cydevia.synchronizer.model.Side;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependencyManager implements IDependencyManager {

  /**
   * For one task and system, maps the id being waited for to the set of ids waiting on it.
   */
  private static class DependentItems {
    private Map<String, Collection<String>> itemsMap = new HashMap<String, Collection<String>>();

    private Collection<String> getItems(String dependingOn) {
      // Creates and stores an empty set on the first lookup, so even a read for an unknown id adds
      // an entry.
      Collection<String> items = itemsMap.get(dependingOn);
      if (items == null) {
        items = new HashSet<String>();
        itemsMap.put(dependingOn, items);
      }
      return items;
    }
  }

  /**
   * Map key made of a task and a system id; equals and hashCode use both fields, so the same pair
   * built twice finds the same entry.
   */
  private static class ResolvedItemsKey {
    @NotNull private final ISynchronizationTask task;
    @NotNull private final String systemid;
    

    public ResolvedItemsKey(@NotNull ISynchronizationTask task, @NotNull String systemid) {
      this.task = task;
      this.systemid = systemid;
    }
    

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (systemid == null ? 0 : systemid.hashCode());
      result = prime * result + (task == null ? 0 : task.hashCode());
      return result;
    }
    

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ResolvedItemsKey other = (ResolvedItemsKey) obj;
      if (systemid == null) {
        if (other.systemid != null)
          return false;
      } else if (!systemid.equals(other.systemid))
        return false;
      if (task == null) {
        if (other.task != null)
          return false;
      } else if (!task.equals(other.task))
        return false;
      return true;
    }
  }

  @NotNull
  private final ISynchronizationContext context;

  private String leftSystemId;

  private String rightSystemId;

  private String leftItemId;

  private String rightItemId;

  @NotNull
  private Map<String, Collection<String>> resolvedItemsMap = new HashMap<String, Collection<String>>();

  @NotNull
  private Map<ResolvedItemsKey, DependentItems> dependentItemsMap = new HashMap<ResolvedItemsKey, DependentItems>();

  private ISynchronizationTask currentTask;

  public DependencyManager(@NotNull ISynchronizationContext context) {
    this.context = context;
  }

  @Override
  public void setCurrentTask(@NotNull ISynchronizationTask synchronizationTask) {
    System.out.println(synchronizationTask);
  }

  public void currentItem(@Nullable String leftItemId, @Nullable String rightItemId) {
    this.leftItemId = leftItemId;
    this.rightItemId = rightItemId;
  }

  @Override
  public void trackDependency(@NotNull Side side, @NotNull String dependsOnId) {
    // The side picks both the system and the waiting item from the current context, so a LEFT call
    // files the current left item under the left system.
    String systemId = side == Side.LEFT ? leftSystemId : rightSystemId;
    String waitingItemId = side == Side.LEFT ? leftItemId : rightItemId;
    getDependentItems(currentTask, systemId).getItems(dependsOnId).add(waitingItemId);
    context.getLogger().debug(new StringBuilder("Item ").append(waitingItemId).append(" is waiting for ").append(dependsOnId).append(" in ").append(systemId).append(".").toString());
  }

  public void currentSystem(@NotNull String leftSystem, @NotNull String rightSystem) {
    leftSystemId = leftSystem;
    rightSystemId = rightSystem;
  }

  public void currentTask(@NotNull ISynchronizationTask task) {
    currentTask = task;
  }

  @Override
  public void resolve(@NotNull String systemId, @NotNull String unresolvedId) {
    context.getLogger().debug(new StringBuilder("Resolve ").append(systemId).append("/").append(unresolvedId).toString());
    getResolvedItems(systemId).add(unresolvedId);
  }

  @Override
  @NotNull
  public Collection<String> getResolvedDependencies(@NotNull ISynchronizationTask task, @NotNull String systemId) {
    // A HashSet, so an item waiting on several resolved ids is returned once.
    Collection<String> resolvedDependencies = new HashSet<String>();
    Collection<String> resolvedItems = getResolvedItems(systemId);
    DependentItems dependentItems = getDependentItems(task, systemId);
    for (String resolvedItem : resolvedItems) {
      resolvedDependencies.addAll(dependentItems.getItems(resolvedItem));
    }

    return resolvedDependencies;
  }

  @NotNull
  private Collection<String> getResolvedItems(String systemId) {
    Collection<String> resolvedDependencies = resolvedItemsMap.get(systemId);
    if (resolvedDependencies == null) {
      resolvedDependencies = new ArrayList<String>();
      resolvedItemsMap.put(systemId, resolvedDependencies);
    }
    return resolvedDependencies;
  }


  @NotNull
  private DependentItems getDependentItems(ISynchronizationTask task, String systemId) {
    ResolvedItemsKey key = new ResolvedItemsKey(task, systemId);
    DependentItems dependentItems = dependentItemsMap.get(key);
    if (dependentItems == null) {
      dependentItems = new DependentItems();
      dependentItemsMap.put(key, dependentItems);
    }
    return dependentItems;
  }
}
