/*
 * One shared SLF4J logger for the virtual filesystem, named after its package.
 */
package com.jalretia.lib.vfs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The virtual filesystem's logger.
 */
public class VfsLog
{
   public static final Logger Log = LoggerFactory.getLogger("com.jalretia.lib.vfs");
}
