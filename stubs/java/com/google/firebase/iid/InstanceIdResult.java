// Plain stand-in for the Firebase Instance ID library, written for this project's build.
package com.google.firebase.iid;

public class InstanceIdResult {
}
