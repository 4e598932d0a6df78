// Stand-in for Google Play services Tasks (OnCompleteListener); no Play services.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
