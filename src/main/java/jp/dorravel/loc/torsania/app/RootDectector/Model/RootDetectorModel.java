/*
 * Decides whether the device looks rooted by running up to four checks in turn and stopping at the
 * first that succeeds. isRooting is the only entry point: it looks up an installed package, tests
 * fixed system paths for regular files, and tries to start two commands as processes. The only
 * instance state is the application context used for the package lookup.
 */
package jp.dorravel.loc.torsania.app.RootDectector.Model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class RootDetectorModel {
    private Context mApplicationContext;
    public static final String DETECT_APP_NAME = "com.noshufou.android.su";
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/Superuser.apk";

    public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";

    public static final String[] RootFilesPath = new String[] {
            ROOTING_PATH_1,
            ROOTING_PATH_2,
            ROOTING_PATH_3,
    };

    /**
     * Application依存コンストラクタ
     * @param applicationContext
     */
    public RootDetectorModel(Context applicationContext) {
        // Keeps the application context instead of the caller's context, so the model holds no
        // reference to an activity.
        mApplicationContext=applicationContext.getApplicationContext();
    }
    public Boolean isRooting(){
        // Below JELLY_BEAN_MR2 no check runs and the result is false. Otherwise the package lookup
        // runs first, then the file tests, then the two process starts, and the first true ends
        // the chain.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (check3()) {
                return true;
            } else if (check2()) {
                return true;
            } else if (check1_1()) {
                return true;
            } else if (check1()) {
                return true;
            }
        }
        return false;
    }
    /**
     * チェック1 (プログラムの実地チェック)
     */
    private boolean check1() {
        boolean ret = false;
        AppLog.logd(AppLogChannel.DEBUG,"check1");

        try {
            // Counts as rooted whenever the command can be started at all. The process is
            // destroyed at once without reading its output or exit code, and any exception, such
            // as the command not being found, gives false.
            Process p = Runtime.getRuntime().exec("su");
            p.destroy();
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * チェック1 (プログラムの実地チェック)
     */
    private boolean check1_1() {
        boolean ret = false;
        AppLog.logd(AppLogChannel.DEBUG,"check1");
        try {
            // Same test as check1, with a different command name.
            Process p = Runtime.getRuntime().exec("amphoras");
            p.destroy();
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }


    /**
     * チェック2 (ファイルの存在チェック)
     */
    private boolean check2() {
        AppLog.logd(AppLogChannel.DEBUG,"check2");
        // The system paths of su and of the Superuser app.
        return checkRootingFiles(createFiles(RootFilesPath));
    }

    /**
     * チェック3 (Suアプリケーションの存在チェック)
     */
    private boolean check3() {
        AppLog.logd(AppLogChannel.DEBUG, "check3");
        boolean ret;
        try {
            // Throws NameNotFoundException when no package named DETECT_APP_NAME is installed,
            // which maps to false.
            mApplicationContext.getPackageManager().getApplicationInfo(DETECT_APP_NAME, 0);
            ret = true;
        } catch (PackageManager.NameNotFoundException e){
            ret = false;
        }
        return ret;
    }


    /**
     * Builds one File per path in the same order; an empty array gives an empty array.
     */
    private static File[] createFiles(String[] sfiles){
        File[] rootingFiles = new File[sfiles.length];
        for(int i = 0; i < sfiles.length; i++){
            rootingFiles[i] = new File(sfiles[i]);
        }
        return rootingFiles;
    }

    /**
     * ファイルリストをチェックしてルーティングされているかを判定します
     *@param file File構造かファイルリスト
     *@return File構造が実在し読み込めれば true , そうでない場合 false
     */
    private static boolean checkRootingFiles(File... file) {
        boolean result = false;

        // Returns true at the first entry that exists and is a regular file, skipping nulls. For
        // example, if only the second path exists, the first pass sets false and the second sets
        // true and breaks. An empty argument list returns false.
        for (File f : file) {
            if (f != null && f.exists() && f.isFile()) {
                result = true;
                break;
            }else{
                result = false;
            }
        }
        return result;

    }
}
