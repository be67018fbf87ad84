/*
 * Checks a permission in two stages: first the ordinary permission check for a process and user
 * id, then the app-op tied to that permission, noted for a package. The second method runs the
 * same check for the calling process's own pid, uid and package.
 */
package permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;

public final class AppOpsPermissionChecker {
	public static int checkOpPermission(Context context, String permission, int pid, int uid, String packageName){
		int res = context.checkPermission(permission, pid, uid);
		if(res==PackageManager.PERMISSION_DENIED)
			return PackageManager.PERMISSION_DENIED;
		String op = AppOpsManagerCompat.permissionToOp(permission);
		if(op==null) return PackageManager.PERMISSION_GRANTED;

		if(packageName==null){
			// With no package given, the first package sharing the uid is used; if none is found,
			// the result is denied.
			String[] packages= context.getPackageManager().getPackagesForUid(uid);
			if(packages==null || packages.length<=0) {
				return PackageManager.PERMISSION_DENIED;
			}
			packageName = packages[0];
		}
		res  = AppOpsManagerCompat.noteProxyOp(context, op, packageName);
		if(res!= AppOpsManagerCompat.MODE_ALLOWED){
			// denied by app op
			return PermissionChecker.PERMISSION_DENIED_APP_OP;
		}
		return PackageManager.PERMISSION_GRANTED;
	}
	public static int checkCurrentProcessPermission(Context context, String permission){
		return checkOpPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
	}
}
