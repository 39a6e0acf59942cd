// Stand-in for Fabric's Kit (io.fabric.sdk.android): the Fabric SDK is not served by any registry.
// A plain base type for the kits handed to Fabric.with; it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
