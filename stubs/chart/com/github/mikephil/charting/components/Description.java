/* Stand-in for the MPAndroidChart library (not served by the registries here): only what ScopeViewActivity and RetainedFragment call. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
