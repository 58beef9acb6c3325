/*
 * Records which left item id is connected to which right item id, keeping one map per direction so
 * a lookup from either side is a single get. addConnection and deleteConnection write both maps
 * together. getTargetId can fall back to further connection maps, in their iteration order, when
 * asked to. The maps are the ones passed in, so entries added here also show up in the caller's
 * maps.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IConnectionMap;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Side;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ConnectionMap implements IConnectionMap {

  @NotNull
  private final Map<String, String> leftToRight;

  @NotNull
  private final Map<String, String> rightToLeft;

  @NotNull
  private final Collection<IConnectionMap> externalMaps;

  public ConnectionMap(@NotNull Map<String, String> leftToRight, @NotNull Map<String, String> rightToLeft) {
    this(leftToRight, rightToLeft, Collections.<IConnectionMap> emptyList());
  }

  public ConnectionMap(@NotNull Map<String, String> leftToRight, @NotNull Map<String, String> rightToLeft, @NotNull Collection<IConnectionMap> externalMaps) {
    this.leftToRight = leftToRight;
    this.rightToLeft = rightToLeft;
    this.externalMaps = externalMaps;
  }

  @Override
  public String getTargetId(String sourceId, Side fromSide, boolean includeExternal) {
    // The local maps are consulted first; the external maps are used only when includeExternal is
    // set and nothing was found locally.
    String targetId = fromSide == Side.LEFT ? leftToRight.get(sourceId) : rightToLeft.get(sourceId);
    if (targetId == null && includeExternal) {
      for (IConnectionMap externalMap : externalMaps) {
        // Stops at the first external map that knows the id; each external map is asked without
        // its own external maps.
        targetId = externalMap.getTargetId(sourceId, fromSide);
        if (targetId != null) {
          break;
        }
      }
    }

    return targetId;
  }

  @Override
  public String getTargetId(String sourceId, Side fromSide) {
    return getTargetId(sourceId, fromSide, false);
  }

  @Override
  public void addConnection(String sourceId, String targetId, Side side) {
    // side is the side of sourceId, so a LEFT call stores sourceId to targetId in leftToRight and
    // the reverse in rightToLeft.
    if (side == Side.LEFT) {
      leftToRight.put(sourceId, targetId);
      rightToLeft.put(targetId, sourceId);
    } else {
      rightToLeft.put(sourceId, targetId);
      leftToRight.put(targetId, sourceId);
    }

  }

  /**
   * Only the local maps are emptied; the external maps keep their entries.
   */
  public void clear() {
    leftToRight.clear();
    rightToLeft.clear();
  }

  @Override
  public ItemKey getTargetKey(String sourceId, Side side) {
    ItemKey result = null;
    if (sourceId != null) {
      // Looks only at local connections: an unconnected id gives a key holding the source id
      // itself with true, a connected id gives the target id with false, and a null id gives null.
      String targetId = getTargetId(sourceId, side);
      if (targetId == null) {
        result = new ItemKey(sourceId, true);
      } else {
        result = new ItemKey(targetId, false);
      }
    }
    return result;
  }

  @Override
  public boolean existsInScope(String id, Side side, String scope) {
    // This map has no notion of scopes, so both scope methods throw UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void addToScope(String id, Side side, String scope) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteConnection(String id, Side side) {
    if (side == Side.LEFT) {
      // The reverse entry is removed only when a connection existed, using the id taken out of the
      // forward map.
      String rightId = leftToRight.remove(id);
      if (rightId != null) {
        rightToLeft.remove(rightId);
      }
    } else {
      String leftId = rightToLeft.remove(id);
      if (leftId != null) {
        leftToRight.remove(leftId);
      }
    }
  }

}
