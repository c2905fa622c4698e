// Stand-in for React Native's view manager type (the host program); this module has none.
package com.facebook.react.uimanager

/**
 * Empty, unlike React Native's, which declares getName and createViewInstance.
 */
abstract class ViewManager<T, C>
