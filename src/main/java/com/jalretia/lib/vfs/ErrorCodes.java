/*
 * Declares the vfs error codes, each pairing a code string with a message template. The codes are
 * created through the shared error code factory when the class is first loaded. Braced names in a
 * template, such as {path} or {file}, name the details an error sets, as DirectoryDoesNotExist and
 * FileDoesNotExist do with setDetail.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodesFactory;

public class ErrorCodes
{
   private static ErrorCode createErrorCode(String code, String messageTemplate)
   {
      return ErrorCodesFactory.instance.createErrorCode(code, messageTemplate);
   }

   /**
    * Reuses the factory's generic code rather than creating a new one.
    */
   public final static ErrorCode GENERIC_ERROR = ErrorCodesFactory.GENERIC_ERROR;
   /**
    * This template has no placeholder, so no detail is needed.
    */
   public final static ErrorCode ERROR_IN_UNDERLYING_FILESYSTEM = createErrorCode("ERROR_IN_UNDERLYING_FILESYSTEM",             "Error occurred in underlying filesystem ");
   public final static ErrorCode INVALID_BLOB_PATH = createErrorCode("INVALID_BLOB_PATH",                                      "{path} is not a valid blob path");
   public final static ErrorCode FILE_NOT_EXIST = createErrorCode("FILE_NOT_EXIST",                                        "File does not exist {file}");
   public final static ErrorCode PATH_DOES_NOT_EXISTS = createErrorCode("PATH_DOES_NOT_EXISTS",                                  "Directory {path} doesn't exist");
   public final static ErrorCode MISSING_EXECUTE_PERMISSIONS = createErrorCode("MISSING_EXECUTE_PERMISSIONS",                         "Missing execute permissions on {path}");
   public final static ErrorCode MISSING_READ_PERMISSIONS = createErrorCode("MISSING_READ_PERMISSIONS",                            "Missing read permissions on {path}");
   public final static ErrorCode MISSING_WRITE_PERMISSIONS = createErrorCode("MISSING_WRITE_PERMISSIONS",                           "Missing write permissions on {path}");
   /**
    * Needs four details, itemID, revision, volumeID and mboxID, to render fully.
    */
   public final static ErrorCode UNABLE_TO_CALCULATE_SIZE_AND_DIGEST_FOR_ITEM = createErrorCode("UNABLE_TO_CALCULATE_SIZE_AND_DIGEST_FOR_ITEM", "Cannot calculate size and digest for item {itemID} - revision {revision} - volume id {volumeID} - mailbox {mboxID}");
   /**
    * Expects both the threshold and the available details.
    */
   public final static ErrorCode FREE_SPACE_UNDER_THRESHOLD                       = createErrorCode("FREE_SPACE_UNDER_THRESHOLD", "Free space is under the {threshold} threshold. Available Disk Space: {available}");
   public final static ErrorCode UNABLE_TO_FIND_VOLUME                            = createErrorCode("UNABLE_TO_FIND_VOLUME", "Can't find find volume {volumeID}");
}
