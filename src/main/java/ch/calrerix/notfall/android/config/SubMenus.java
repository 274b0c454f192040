package ch.calrerix.notfall.android.config;

import android.net.Uri;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Corresponds to an element in a {@link NotfallConfig}.
 */
public class SubMenus {

    private final I18NHelper i18NHelper;
    private Map<String,Menu> menus;

    public Map<String, Menu> getMenus() {
        return menus;
    }

    public SubMenus(JsonNode subMenusNode, I18NHelper i18NHelper) {
        // The helper is checked before parsing, so a missing helper fails even when the JSON
        // object is empty.
        if(i18NHelper == null) throw new IllegalStateException("I18NHelper instance expected");
        this.i18NHelper = i18NHelper;

        Map<String,Menu> tempMenus = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> subMenuIterator = subMenusNode.fields();
        while(subMenuIterator.hasNext()) {
            Map.Entry<String, JsonNode> dictEntry = subMenuIterator.next();
            Menu menu = new Menu(dictEntry.getValue(), i18NHelper);
            tempMenus.put(dictEntry.getKey(), menu);
        }
        this.menus = Collections.unmodifiableMap(tempMenus);
    }


    public Menu getSubMenu(Uri actionUri) {
        Menu result = null;
        if("app".equals(actionUri.getScheme()) &&
           "submenu".equals(actionUri.getHost())) {
            String path = actionUri.getPath();
            if(path.startsWith("/")) {
                path = path.substring(1);
            }

            result = menus.get(path);
        }

        return result;
    }


}
