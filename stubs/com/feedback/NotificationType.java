// Stand-in for the outside feedback service's notice types: the one that the app names.
package com.feedback;

public enum NotificationType {
    AlertDialog
}
