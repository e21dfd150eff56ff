/*
 * Stand-in for Firebase's instance id result: the app only waits for it, so it holds nothing.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
}
