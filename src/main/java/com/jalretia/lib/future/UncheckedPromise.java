/*
 * Promise with failure type Exception; cause() returns any Exception subclass.
 */
package com.jalretia.lib.future;

public class UncheckedPromise<V> extends Promise<V, Exception>
{
	public UncheckedPromise()
	{
		super( Exception.class );
	}
}
