/*
 * Holds a custom permission name string, under Manifest.permission.receive.
 */
package com.zenmedor.wellness;

public final class Manifest {
	 public static final class permission {
		  public static final String receive = "get.notification.receive";
		 }
}
