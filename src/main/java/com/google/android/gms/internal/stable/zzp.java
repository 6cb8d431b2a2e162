/*
 * Records the second throwable as suppressed on the first through Throwable.addSuppressed.
 */
package com.google.android.gms.internal.stable;

final class zzp extends zzl {
    zzp() {
    }

    public final void zza(Throwable throwable, Throwable suppressed) {
        throwable.addSuppressed(suppressed);
    }
}
