// Stand-in for the UC game SDK: the base of an event receiver, whose @Subscribe methods get the SDK's events.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
