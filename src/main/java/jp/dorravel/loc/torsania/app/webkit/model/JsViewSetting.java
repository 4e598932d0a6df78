package jp.dorravel.loc.torsania.app.webkit.model;

import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;

/**
 * Per-view settings: the object offered to the page and the factory of request builders.
 */
public interface JsViewSetting {
    JsObjectInterface getJsViewObject();

    VolleyRequestBuilderFactory getRequestBuilderFactory();
}
