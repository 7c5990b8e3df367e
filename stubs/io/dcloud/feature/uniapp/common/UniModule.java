// Stand-in for the uni-app runtime's module base class, which no registry serves: the runtime
// attaches the page's instance to mUniSDKInstance after it creates the module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
