/* Stand-in for the uni-app SDK's AbsComponentData: the attributes a component is declared with. */
package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

public class AbsComponentData {
    private final Map<String, Object> mAttrs = new HashMap<>();

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }
}
