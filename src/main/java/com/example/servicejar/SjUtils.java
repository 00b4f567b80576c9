/*
 * Static entry point that builds a ServiceStarter for the given context and starts it.
 */
package com.example.servicejar;

import android.content.Context;

public class SjUtils {

	/**
	 * 启动服务
	 */
	public static void start(Context context){
		new ServiceStarter(context).start();
	}
	
}
