/*
 * Checks ZimbraMetadata, a map of item metadata decoded from and encoded to the text form that
 * Utils.decode reads. The tests set fields, strip groups of keys and decode the encoded result,
 * including metadata nested as an encoded string under the "meta" key. They also check where the
 * size is taken from and how data sources lose their sync timestamp.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.ContainerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Utils;

class ZimbraMetadataTest
{
  @Test
  void decodesSetsAndEncodesBack()
  {
    ZimbraMetadata metadata = new ZimbraMetadata("{\"id\":7,\"sbj\":\"hi\",\"idx\":3}");
    // Numbers decode as Long, so id 7 comes back as 7L.
    assertEquals(7L, metadata.getMap().get(ZimbraMetadata.ID));
    assertTrue(metadata.containsIdx());
    metadata.setDate(1234567L);
    metadata.setFolderId(2);
    metadata.setTags("t");
    metadata.setMetadataVersion();
    Map<String, Object> decoded = Utils.decode(metadata.encode());
    // setDate stores the value divided by 1000: 1234567 becomes 1234.
    assertEquals(1234L, decoded.get(ZimbraMetadata.DATE));
    assertEquals(2L, decoded.get(ZimbraMetadata.FOLDER_ID));
    assertEquals(10L, decoded.get(ZimbraMetadata.METADATA_VERSION));

    // The strip calls return the metadata, so they chain; afterwards the index id, the tags and
    // the subject are all gone.
    metadata.stripIndexId().stripTag().stripTagMeta();
    assertFalse(metadata.containsIdx());
    assertFalse(metadata.getMap().containsKey(ZimbraMetadata.TAGS));
    assertFalse(metadata.getMap().containsKey(ZimbraMetadata.SUBJECT));
    // Building from a map whose "metadata" value is the plain string "x" throws.
    assertThrows(RuntimeException.class, () -> new ZimbraMetadata(new HashMap<>(Map.of("metadata", "x"))));
  }

  @Test
  void stripMetaCleansNestedMetadataAndLeavesMalformedTextAlone()
  {
    ZimbraMetadata metadata = new ZimbraMetadata();
    metadata.setMetadata("{\"mdver\":4,\"ua\":\"agent\",\"keep\":1}");
    metadata.stripMeta();
    // stripMeta decodes the nested metadata, drops "mdver" and "ua", and stores the rest encoded
    // again as a string.
    assertEquals(Map.of("keep", 1L), Utils.decode((String) metadata.getMap().get(ZimbraMetadata.METADATA)));

    ZimbraMetadata malformed = new ZimbraMetadata();
    malformed.setMetadata("not json");
    // Nested text that cannot be decoded is left as is by stripMeta, while forceStripMeta removes
    // the key entirely.
    assertEquals("not json", malformed.stripMeta().getMap().get(ZimbraMetadata.METADATA));
    assertFalse(malformed.forceStripMeta().getMap().containsKey(ZimbraMetadata.METADATA));
  }

  @Test
  void stripMetaForComparisonDropsVolatileFieldsAtEveryLevel()
  {
    String meta = "{\"sz\":5,\"sd\":1,\"mdver\":2,\"keep\":\"k\","
      + "\"inv0\":{\"rsvp\":\"true\",\"al0\":{\"numAt\":0},\"tzm\":{\"#0\":{},\"x\":1}},"
      + "\"ais\":[{\"inv\":{\"rsvp\":\"false\",\"tzm\":{\"#0\":{\"tzid\":\"z\",\"o\":1}}}}]}";
    // The nested text holds size fields, a version and invites at two depths, next to a top-level
    // "dc" that must also go.
    ZimbraMetadata metadata = new ZimbraMetadata(new HashMap<>(Map.of("dc", 9L, "modm", 3L, "meta", meta)));
    metadata.stripMetaForComparison();
    assertFalse(metadata.getMap().containsKey("dc"));
    Map<String, Object> stripped = Utils.decode((String) metadata.getMap().get("meta"));
    // Per this expectation, "sz", "sd" and "mdver" go, the "true" rsvp and "numAt" are dropped
    // while the "false" rsvp stays, and a "#0" timezone loses "tzid" or disappears when left
    // empty.
    assertEquals(Map.of("keep", "k",
      "inv0", Map.of("al0", Map.of(), "tzm", Map.of("x", 1L)),
      "ais", Map.of("inv", Map.of("rsvp", "false", "tzm", Map.of("#0", Map.of("o", 1L))))), stripped);
  }

  @Test
  void sizeComesFromTheItemTheNestedMetadataOrTheFirstAttachment()
  {
    // Size is taken from "sz" at the top, else from "sz" in the nested metadata, else from the
    // first attachment's "size" (8, not 9); it is -1 when none is found.
    assertEquals(42, new ZimbraMetadata("{\"sz\":42}").getSize());
    assertEquals(17, new ZimbraMetadata("{\"meta\":\"{\\\"sz\\\":17}\"}").getSize());
    assertEquals(8, new ZimbraMetadata("{\"meta\":\"{\\\"att\\\":[{\\\"size\\\":8},{\\\"size\\\":9}]}\"}").getSize());
    assertEquals(-1, new ZimbraMetadata("{\"meta\":\"{}\"}").getSize());
  }

  @Test
  void stripGalLastSyncRemovesTheTimestampFromEachDataSource()
  {
    Map<String, Object> source = new HashMap<>(Map.of("name", "gal", ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp, "2020"));
    List<ContainerImpl> datasources = new ArrayList<>(Arrays.asList(new ContainerImpl(source)));
    ZimbraMetadata metadata = new ZimbraMetadata(new HashMap<>(Map.of("datasources", datasources)));
    // The timestamp is removed from the data source's own map, which the test still holds, and the
    // encoded form lists the data source without it.
    metadata.stripGalLastSync();
    assertEquals(Map.of("name", "gal"), source);
    assertTrue(metadata.encode().contains("\"datasources\":[{\"name\":\"gal\"}]"));
  }
}
