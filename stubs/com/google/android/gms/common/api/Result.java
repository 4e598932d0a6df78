// Stand-in for Google Play services (Result): a result that carries a Status; no Play services.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
