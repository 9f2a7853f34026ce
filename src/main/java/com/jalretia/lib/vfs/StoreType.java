/*
 * Kinds of backing store: LOCAL, or one of the listed object store services.
 */
package com.jalretia.lib.vfs;

public enum StoreType
{
   LOCAL,
   S3,
   MINIO,
   SCALITY_S3,
   CEPH,
   YANDEX,
   ALIBABA,
   CLOUDIAN,
   CUSTOM_S3,
   EMC
}
