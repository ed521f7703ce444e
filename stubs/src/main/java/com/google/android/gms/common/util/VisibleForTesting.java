// Stand-in for Play services' annotation (com.google.android.gms.common.util), which is not
// served: marks members made visible for tests.
package com.google.android.gms.common.util;

/** The member is visible only so that tests can reach it. */
public @interface VisibleForTesting {}
