/*
 * Static helpers that ask the system to uninstall or install a package, check whether a package is
 * installed, and test user input against the patterns below. The checks use matches(), which needs
 * the whole string to fit, so an empty string always fails.
 */
package com.pelnetro.market.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.regex.Pattern;

public class AppUtils {

	private static final Pattern LOGIN_NAME = Pattern.compile("[A-Za-z0-9]+");
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9_]+");
	private static final Pattern NICE_NAME = Pattern.compile("[A-Za-z0-9_\\u4e00-\\u9fa5]+");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	/** 请求系统卸载 */
	public static void uninstallApk(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	/** 是否已安装 */
	public static boolean checkApkExist(Context context, String packageName) {
		// A null or empty name returns false without asking the PackageManager.
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 打开系统安装界面 */
	public static void installOrUpdateApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets the install screen start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 密码不能包含特殊字符 */
	public static boolean checkPassword(String password) {
		return PASSWORD.matcher(password).matches();
	}

	/** 登录名只能为数字和字母 */
	public static boolean checkLoginName(String loginName) {
		return LOGIN_NAME.matcher(loginName).matches();
	}

	/** 昵称不能包含特殊字符 */
	public static boolean checkNiceName(String niceName) {
		return NICE_NAME.matcher(niceName).matches();
	}

	public static boolean checkEmail(String email) {
		return EMAIL.matcher(email).matches();
	}
}
