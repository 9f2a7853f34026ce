/*
 * A package-private container built from an item map, adding nothing to ContainerImpl.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.ContainerImpl;

import java.util.Map;

class CloneableContainer extends ContainerImpl {

   public CloneableContainer(Map<String, Object> itemMap) {
      super(itemMap);
   }
}
