/* Stand-in for the uni-app SDK's AbsVContainer: the parent container of a component. */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
