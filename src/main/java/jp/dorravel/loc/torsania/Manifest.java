/*
 * Exposes the string through the nested permission class as Manifest.permission.C2D_MESSAGE.
 */
package jp.dorravel.loc.torsania;

// GCM 用の C2D_MESSAGE パーミッション名
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.dorravel.loc.torsania.permission.C2D_MESSAGE";
    }
}
