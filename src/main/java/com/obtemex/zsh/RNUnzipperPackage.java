/*
 * Builds one RNUnzipperModule bound to the given React context and offers no view managers, so the
 * package adds only a native module.
 */
package com.obtemex.zsh;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNUnzipperModule with React Native; an app adds it to its package list.
 */
public class RNUnzipperPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // Each call builds a new module on the context it is given, so a module is never shared
        // between contexts.
        return Collections.singletonList(new RNUnzipperModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        // The module has no views.
        return Collections.emptyList();
    }
}
