// Stand-in for the mail server's StoreVolume, written from its callers in this library.
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A blob volume, found by its id among the volumes registered in this process.
 */
public class StoreVolume
{
   private static final Map<Short, StoreVolume> sVolumes = new ConcurrentHashMap<>();

   private final short mId;

   public StoreVolume(short id)
   {
      mId = id;
   }

   public short getId()
   {
      return mId;
   }

   /**
    * Makes the volume known to getById, replacing one with the same id.
    */
   public static StoreVolume register(StoreVolume volume)
   {
      sVolumes.put(volume.getId(), volume);
      return volume;
   }

   public static StoreVolume getById(short id) throws ZimbraException
   {
      StoreVolume volume = sVolumes.get(id);
      if (volume == null)
      {
         throw new ZimbraException("No such volume: " + id);
      }
      return volume;
   }
}
