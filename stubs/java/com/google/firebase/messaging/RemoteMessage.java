// Plain stand-in for the Firebase Cloud Messaging library, written for this project's build.
package com.google.firebase.messaging;

public class RemoteMessage {
}
