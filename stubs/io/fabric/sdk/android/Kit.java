/*
 * Stand-in for Fabric's kit base type: no crash reporting service is reachable here. It only lets
 * kits such as Crashlytics be handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
