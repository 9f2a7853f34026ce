// Stand-in for the mail server's provisioning attribute names, written from its callers in this library.
package org.openzal.zal;

public class ProvisioningImp
{
   /**
    * Name of the data source attribute that records the last successful address book sync.
    */
   public static final String A_zimbraGalLastSuccessfulSyncTimestamp = "zimbraGalLastSuccessfulSyncTimestamp";
}
