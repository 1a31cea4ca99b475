// Stand-in for Fabric's Kit (crash reporting SDK, not rebuilt): a service that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
