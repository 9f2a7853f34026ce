/*
 * Wraps a mutable map of item attributes under short string keys. The map can be decoded from the
 * serialized string form or encoded back to it with Utils. Setters write typed values under the
 * key constants. Strip methods remove keys in place and return this, so calls can be chained
 * before encode(). stripMetaForComparison decodes the nested "meta" string, drops volatile
 * entries, invitation defaults and time-zone entries, then re-encodes it. getSize looks for a size
 * at the top level, then in the nested meta, then in the first contact attachment.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.ContainerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Zimbra unpacked metadata is a JSON that represents a hash map where each entry has a key
 * and a value.
 * This class carries out the operations required to handle the metadata.
 */
public class ZimbraMetadata
{
  /**
   * When built from a map, the caller's map is kept without copying, so every set and strip call
   * also changes that caller-owned map.
   */
  private final Map<String, Object> mZimbraAttrsMap;
  /**
   * This value is written under METADATA_VERSION by setMetadataVersion; no caller can choose
   * another value.
   */
  private static final int FIXED_METADATA_VERSION = 10;
  public final static String UNXT           = "unxt";
  public final static String MSEQ          = "mseq";
  public final static String ID                   = "id";
  public final static String TYPE                 = "tp";
  public final static String PARENT_ID            = "pid";
  public final static String FOLDER_ID            = "fid";
  public final static String INDEX_ID             = "idx";
  public final static String IMAP_ID              = "imap";
  public final static String LOCATOR              = "loc";
  public final static String BLOB_DIGEST          = "dgst";
  public final static String DATE                 = "dt";
  public final static String MIME_SIZE            = "sz";
  public final static String CONTACT_ATT_SIZE     = "size";
  public final static String CONTACT_ATT          = "att";
  public final static String UNREAD_COUNT         = "uc";
  public final static String FLAGS                = "fg";
  public final static String TAGS                 = "tg";
  public final static String SUBJECT              = "sbj";
  public final static String NAME                 = "nm";
  public final static String METADATA             = "meta";
  public final static String MOD_METADATA         = "modm";
  public final static String MOD_CONTENT          = "modc";
  public final static String DATE_CHANGED         = "dc";
  public final static String METADATA_VERSION     = "v";
  public final static String METADATA_REVISION    = "mdver";
  public final static String USER_AGENT           = "ua";
  public final static String NUM_AT               = "numAt";
  public final static String SYNC_DATE            = "sd";
  public final static String TZID                 = "tzid";
  public final static String CALITEM_END          = "ape";
  public final static String CALITEM_START        = "aps";
  public final static String UID                  = "u";
  public final static String COLOR                = "c";
  public final static String LISTED               = "lst";
  public final static String ORIGINAL_CLIENT_IP   = "ocip";
  public final static String REMOTE_IP            = "remoteip";
  public final static String AS_ADMIN             = "asAdmin";
  public final static String PROTOCOL             = "proto";

  public ZimbraMetadata( String metadata )
  {
    mZimbraAttrsMap = Utils.decode( metadata );
  }

  public ZimbraMetadata()
  {
    // Starts empty, with an initial capacity of 20.
    mZimbraAttrsMap = new HashMap<>( 20 );
  }

  public ZimbraMetadata( Map<String, Object> attrsMap )
  {
    // Checks the literal key "metadata", not the METADATA constant "meta", so a map holding "meta"
    // is accepted.
    if( attrsMap.containsKey( "metadata" ) )
    {
      throw new RuntimeException( "Invalid metadata map: it cannot contain another metadata." );
    }
    mZimbraAttrsMap = attrsMap;
  }

  public void setId( int id )
  {
    mZimbraAttrsMap.put( ID, id );
  }

  public void setType( byte type )
  {
    mZimbraAttrsMap.put( TYPE, type );
  }

  public void setParentId( int parentId )
  {
    mZimbraAttrsMap.put( PARENT_ID, parentId );
  }

  public void setFolderId( int folderId )
  {
    mZimbraAttrsMap.put( FOLDER_ID, folderId );
  }

  public void setIndexId( int indexId )
  {
    mZimbraAttrsMap.put( INDEX_ID, indexId );
  }

  public void setImapId( int imapId )
  {
    mZimbraAttrsMap.put( IMAP_ID, imapId );
  }

  public void setLocator( String locator )
  {
    mZimbraAttrsMap.put( LOCATOR, locator );
  }

  public void setBlobDigest( String digest )
  {
    mZimbraAttrsMap.put( BLOB_DIGEST, digest );
  }

  public void setDate( long date )
  {
    // Integer division truncates, so a date of 1999 is stored as 1. The same applies to
    // setDateChanged.
    mZimbraAttrsMap.put( DATE, date / 1000 );
  }

  public void setSize( long size )
  {
    mZimbraAttrsMap.put( MIME_SIZE, size );
  }

  public void setUnreadCount( int unreadCount )
  {
    mZimbraAttrsMap.put( UNREAD_COUNT, unreadCount );
  }

  public void setFlags( int flags )
  {
    mZimbraAttrsMap.put( FLAGS, flags );
  }

  public void setTags( String tags )
  {
    mZimbraAttrsMap.put( TAGS, tags );
  }

  public void setSubject( String subject )
  {
    mZimbraAttrsMap.put( SUBJECT, subject );
  }

  public void setName( String name )
  {
    mZimbraAttrsMap.put( NAME, name );
  }

  public void setMetadata( String metadata )
  {
    mZimbraAttrsMap.put( METADATA, metadata );
  }

  public void setModMetadata( int modMetadata )
  {
    mZimbraAttrsMap.put( MOD_METADATA, modMetadata );
  }

  public void setModContent( int modContent )
  {
    mZimbraAttrsMap.put( MOD_CONTENT, modContent );
  }

  public void setDateChanged( long dateChanged )
  {
    mZimbraAttrsMap.put( DATE_CHANGED, dateChanged / 1000 );
  }

  public void setMetadataVersion()
  {
    mZimbraAttrsMap.put( METADATA_VERSION, FIXED_METADATA_VERSION );
  }

  public void setMetadataRevision(int revision){
    mZimbraAttrsMap.put(METADATA_REVISION,revision);
  }

  public ZimbraMetadata stripIndexId()
  {
    // Removes the key from the wrapped map itself; a map passed to the constructor is modified in
    // place.
    mZimbraAttrsMap.remove( INDEX_ID );
    return this;
  }

  public ZimbraMetadata stripUnreadCount()
  {
    mZimbraAttrsMap.remove( UNREAD_COUNT );
    return this;
  }

  public ZimbraMetadata stripTag()
  {
    mZimbraAttrsMap.remove( TAGS );
    return this;
  }

  public ZimbraMetadata stripFlags()
  {
    mZimbraAttrsMap.remove( FLAGS );
    return this;
  }

  /**
   * Removes the MIME_SIZE entry "sz", which getSize reads first.
   */
  public ZimbraMetadata stripFolderSize()
  {
    mZimbraAttrsMap.remove( MIME_SIZE );
    return this;
  }

  public ZimbraMetadata forceStripMeta()
  {
    // Drops the whole nested metadata string without decoding it, unlike stripMeta.
    mZimbraAttrsMap.remove( METADATA );
    return this;
  }

  public ZimbraMetadata stripMeta()
  {
    try
    {
      /*
       * Strip the metadata revision and the user agent from the nested metadata, if present.
       */
      if( mZimbraAttrsMap.containsKey( METADATA ) )
      {
        // The cast is outside the ZimbraException handler, so a non-string "meta" value still
        // throws ClassCastException.
        String meta = (String) mZimbraAttrsMap.get( METADATA );
        if( Objects.nonNull( meta ) )
        {
          Map<String, Object> metaAttrs = Utils.decode( meta );
          metaAttrs.remove( METADATA_REVISION );
          metaAttrs.remove( USER_AGENT );
          // Only the revision and user-agent entries are removed; the rest of the nested metadata
          // is re-encoded unchanged.
          mZimbraAttrsMap.put( METADATA, Utils.encode( metaAttrs ) );
        }
      }
    }
    catch( ZimbraException e )
    {
      /*
       * Ignore malformed metadata
       */
    }
    // Returns this even when decoding failed, leaving "meta" as it was.
    return this;
  }

  public String encode()
  {
    return Utils.encode( mZimbraAttrsMap );
  }

  public boolean containsIdx()
  {
    return mZimbraAttrsMap.containsKey( INDEX_ID );
  }

  public Map<String, Object> getMap()
  {
    // Returns a HashMap copy of the top level only. Nested maps and lists stay shared, so editing
    // them changes this object.
    return new HashMap<>( mZimbraAttrsMap );
  }

  /**
   * A String value is decoded, and a Map value is returned as-is, so edits reach the parent. A
   * List yields its first element, or an immutable empty map if the list is empty. A missing key,
   * or a value of any other type, throws.
   */
  private Map<String, Object> getMap( Map<String, Object> map, String key )
  {
    if( map.containsKey( key ) )
    {
      Object object = map.get( key );
      if( object instanceof String )
      {
        return Utils.decode( (String) object );
      }
      else if( object instanceof Map )
      {
        return (Map<String, Object>) object;
      }
      else if( object instanceof List )
      {
        List<Map<String, Object>> list = (List<Map<String, Object>>) object;
        if( list.size() > 0 )
        {
          return list.get( 0 );
        }
        else
        {
          return Collections.emptyMap();
        }
      }
    }
    throw new RuntimeException( map + " does not contain " + key );
  }

  /*
   * This is used to strip unwanted headers to compare two metas
   */
  public ZimbraMetadata stripMetaForComparison()
  {
    mZimbraAttrsMap.remove( DATE_CHANGED );
    mZimbraAttrsMap.remove( MOD_METADATA );
    // "pfid" has no key constant and is removed by its literal name.
    mZimbraAttrsMap.remove( "pfid" );
    mZimbraAttrsMap.remove( TZID );
    if( mZimbraAttrsMap.containsKey( METADATA ) )
    {
      String meta = (String) mZimbraAttrsMap.get( METADATA );
      // Default values are stripped before the specific keys below are removed, working on the
      // decoded copy of "meta".
      Map<String, Object> metaMap = stripDefaultValuesMeta( Utils.decode( meta ) );
      metaMap.remove( MIME_SIZE );
      metaMap.remove( UNXT );
      metaMap.remove( MSEQ );
      if( metaMap.containsKey( "tzm" ) )
      {
        Map<String, Object> tzm = (Map<String, Object>) metaMap.get( "tzm" );
        tzm.remove( "#0" );
        tzm.remove( "#1" );
        metaMap.put( "tzm", tzm );
      }
      stripUnwantedInvsInMeta( metaMap );
      if( metaMap.containsKey( "ais" ) )
      {
        Map<String, Object> ais = getMap( metaMap, "ais" );
        if( ais.containsKey( "inv" ) )
        {
          Map<String, Object> inv = getMap( ais, "inv" );
          if( inv.containsKey( "tzm" ) )
          {
            Map<String, Object> tzm = (Map<String, Object>) inv.get( "tzm" );
            // Only the tzid inside the first time zone of the first attendee invitation is
            // removed; the rest of that time zone stays.
            if( tzm.containsKey( "#0" ) )
            {
              Map<String, Object> firstTimeZone = (Map<String, Object>) tzm.get( "#0" );
              firstTimeZone.remove( "tzid" );
            }
          }
          ais.put( "inv", inv );
        }
        metaMap.put( "ais", ais );
      }
      metaMap.remove( SYNC_DATE );
      metaMap.remove( DATE_CHANGED );
      metaMap.remove( METADATA_REVISION );
      metaMap.remove( PARENT_ID );
      // The cleaned nested map is re-encoded into the top-level map, so encode() then yields the
      // comparable form.
      mZimbraAttrsMap.put( METADATA, Utils.encode( metaMap ) );
    }
    return this;
  }

  /**
   * This method strips invitation default values when we are comparing metadatas
   */
  private Map<String, Object> stripDefaultValuesMeta( Map<String, Object> metaMap )
  {
    // Handles "ais" as a list, with every element processed, or as a single map. Any other form is
    // left untouched.
    if( metaMap.containsKey( "ais" ) )
    {
      final Object ais = metaMap.get( "ais" );
      if( ais instanceof List )
      {
        for( Map<String, Object> aisContent : (List<Map<String, Object>>) ais )
        {
          if( aisContent.containsKey( "inv" ) )
          {
            aisContent.put( "inv", stripDefaultValuesInv( (Map<String, Object>) aisContent.get( "inv" ) ) );
          }
        }
      }
      else if( ais instanceof Map )
      {
        Map<String, Object> aisMap = (Map<String, Object>) ais;
        if( aisMap.containsKey( "inv" ) )
        {
          aisMap.put( "inv", stripDefaultValuesInv( (Map<String, Object>) aisMap.get( "inv" ) ) );
        }
      }
    }
    int countInv = 0;
    // Invitations are read as inv0, inv1 and so on, stopping at the first gap. With inv0 and inv2
    // present but no inv1, only inv0 is processed.
    while( metaMap.containsKey( "inv" + countInv ) )
    {
      metaMap.put( "inv" + countInv, stripDefaultValuesInv( (Map<String, Object>) metaMap.get( "inv" + countInv ) ) );
      countInv++;
    }
    return metaMap;
  }

  private Map<String, Object> stripDefaultValuesInv( Map<String, Object> invMap )
  {
    // "rsvp" is dropped only when it equals "true"; any other value is kept.
    if( "true".equals( (String) invMap.get( "rsvp" ) ) )
    {
      invMap.remove( "rsvp" );
    }
    int countAl = 0;
    while( invMap.containsKey( "al" + countAl ) )
    {
      Map<String, Object> al = (Map<String, Object>) invMap.get( "al" + countAl );
      if( al.containsKey( NUM_AT ) )
      {
        // The (long) cast requires a Long; a zero count is treated as the default and removed.
        if( (long) al.get( NUM_AT ) == 0l )
        {
          al.remove( NUM_AT );
        }
      }
      countAl++;
    }
    return invMap;
  }

  private void stripUnwantedInvsInMeta( Map<String, Object> map )
  {
    // Walks the same consecutive inv0, inv1, ... keys as stripDefaultValuesMeta and removes the
    // first time zone "#0" of each.
    int c = 0;
    String key = null;
    /*
     * Remove useless data from invitations
     */
    while( map.containsKey( "inv" + c ) )
    {
      key = "inv" + c;
      Map<String, Object> inv = (Map<String, Object>) map.get( key );
      if( inv.containsKey( "tzm" ) )
      {
        Map<String, Object> tzm = (Map<String, Object>) inv.get( "tzm" );
        tzm.remove( "#0" );
        inv.put( "tzm", tzm );
      }
      c++;
    }
  }

  public ZimbraMetadata stripGalLastSync()
  {
    if( mZimbraAttrsMap.containsKey( "datasources" ) )
    {
      // Expects a list of ContainerImpl and removes the last-successful-sync timestamp from each
      // one.
      List<ContainerImpl> datasources = (List<ContainerImpl>) mZimbraAttrsMap.get( "datasources" );
      for( ContainerImpl datasource : datasources )
      {
        datasource.remove( ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp );
      }
    }
    return this;
  }

  public ZimbraMetadata stripTagMeta()
  {
    // Removes subject, content change counter and parent id before a comparison.
    mZimbraAttrsMap.remove( SUBJECT );
    mZimbraAttrsMap.remove( MOD_CONTENT );
    mZimbraAttrsMap.remove( PARENT_ID );
    return this;
  }

  /**
   *
   * @return Returns the size of the item in bytes, or -1 if no size is found
   */
  public int getSize()
  {
    int size = -1;
    // Each getMap() call builds a new copy; the lookups only read, so the copies are discarded.
    if( getMap().containsKey( MIME_SIZE ) )
    {
      // The value must be a Long. intValue keeps only the low 32 bits, so a size above
      // Integer.MAX_VALUE comes out wrong or negative.
      size = ((Long) getMap().get( MIME_SIZE )).intValue();
    }
    else
    {
      ZimbraMetadata meta = null;
      if( getMap().containsKey( METADATA ) )
      {
        meta = new ZimbraMetadata((String) getMap().get(METADATA));
      }
      if( Objects.nonNull(meta) && meta.getMap().containsKey( MIME_SIZE ) )
      {
        size = ((Long) meta.getMap().get( MIME_SIZE )).intValue();
      }
      else if( Objects.nonNull(meta) )
      {
        // Fallback when neither level has "sz": reads CONTACT_ATT_SIZE from the first attachment
        // in the nested "att" list. Later attachments are ignored.
        List<Map<String,Object>> attachments = (List<Map<String,Object>>)meta.getMap().get(CONTACT_ATT);
        if( attachments != null && !attachments.isEmpty() )
        {
          Map<String,Object> attachment = attachments.get(0);
          if( attachment.containsKey( CONTACT_ATT_SIZE ) )
          {
            size = ((Long)attachment.get( CONTACT_ATT_SIZE )).intValue();
          }
        }
      }
    }
    return size;
  }
}
