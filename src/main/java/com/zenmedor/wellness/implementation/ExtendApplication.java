/*
 * An Application class that only inherits MorpheusApplication behaviour through a public
 * no-argument constructor.
 */
package com.zenmedor.wellness.implementation;

import m.client.android.library.core.common.MorpheusApplication;

/**
 * 어플리케이션 상속 클래스
 *
 */
public class ExtendApplication extends MorpheusApplication {
	
	public ExtendApplication() {}
}
