package compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Package manager calls through the form each API level offers.
 */
public class PackageInfoLookup {

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
		return pm.getPackageInfo(packageName, flags);
	}

	/**
	 * Returns null when no installer is recorded or the package is unknown.
	 */
	public static String getInstallerPackageName(PackageManager pm, String packageName) {
		try {
			if (Build.VERSION.SDK_INT >= 30)
				return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
			return pm.getInstallerPackageName(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
