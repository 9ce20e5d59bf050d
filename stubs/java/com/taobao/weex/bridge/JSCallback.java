/* Stand-in for weex's JSCallback: how a component answers the page's JavaScript. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
