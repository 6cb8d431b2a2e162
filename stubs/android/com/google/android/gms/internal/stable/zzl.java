package com.google.android.gms.internal.stable;

/**
 * Stand-in for the Play services class that zzp extends; only play-services-basement 15.0.1 holds
 * it, and that version cannot sit beside the basement that firebase-messaging 20 brings.
 */
abstract class zzl {
    public abstract void zza(Throwable throwable, Throwable suppressed);
}
