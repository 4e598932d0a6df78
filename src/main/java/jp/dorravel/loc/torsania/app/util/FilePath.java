package jp.dorravel.loc.torsania.app.util;

/**
 * ファイルパスの操作.
 */
public class FilePath {

    private FilePath() {
    }

    /**
     * The directory part of a path: "a/b/c.txt" gives "a/b", "/c.txt" gives "/" and "c.txt" gives "".
     */
    public static String getDirectory(String path) {
        int index = path.lastIndexOf('/');
        if (index < 0) return "";
        return index == 0 ? "/" : path.substring(0, index);
    }
}
