// Stand-in for Capacitor's Android runtime (see README): the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT,
    PROMPT_WITH_RATIONALE
}
