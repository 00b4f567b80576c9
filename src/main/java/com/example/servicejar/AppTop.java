package com.example.servicejar;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The soft top page's interface "appTop": GameTop's jobs for software, closed and opened through
 * ApplyActivity, its downloads recorded and reported with ApplyActivity.softType as their flag.
 */
public class AppTop extends GameTop {

	public AppTop(Context context, String isPackageManage, Handler handler) {
		super(context, "", "", isPackageManage, handler);
		flag = ApplyActivity.softType;
	}

	@Override
	@JavascriptInterface
	public void close() {
		ApplyActivity.finishAndNotify(context);
	}

	@Override
	@JavascriptInterface
	public boolean open(String packageName) {
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		context.startActivity(ApplyActivity.createLaunchIntent(packageName,
				ApplyActivity.getLauncherActivity(context, packageName)));
		return true;
	}
}
