package jp.dorravel.loc.torsania.app.util;

/**
 * Base of the objects that are written out as JSON through their Gson @Expose fields; each
 * subclass supplies its own GsonBuilder.
 */
public abstract class JsonSerializeObject {
}
