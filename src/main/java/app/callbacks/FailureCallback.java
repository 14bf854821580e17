package app.callbacks;

import app.lock.connection.LockBleClient;

import app.location.LockState;

import bike.donkey.lockkit.errors.LockError;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FailureCallback implements Function1<String, Unit> {
    public final Function1 callback;
    public final String lockId;
    public final LockServiceImpl connection;

    public FailureCallback(String str, LockServiceImpl lockServiceImpl, Function1 function1) {
        this.lockId = str;
        this.connection = lockServiceImpl;
        this.callback = function1;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(String error) {
        Object createFailure;
        Function1 function1 = this.callback;
        String str2 = this.lockId;
        String str3 = null;
        if (str2 != null && this.connection.device.isBluetoothEnabled()) {
            LockBleClient lockBleClient = this.connection.activeLock;
            if ((lockBleClient == null ? null : lockBleClient.getLockState()) == LockState.UNLOCKED) {
                str3 = str2;
            }
        }
        if (str3 != null) {
            this.connection.getClass();
        }
        // Cleared before the callback runs, so anything started from the callback sees no active
        // lock.
        this.connection.activeLock = null;
        // With a null callback the active lock is still cleared and the error is dropped.
        if (function1 != null) {
            // Bluetooth is checked again here; when it is off, the error string is replaced by
            // BluetoothOff.
            if (this.connection.device.isBluetoothEnabled()) {
                createFailure = ResultKt.createFailure(new LockError.ConnectionError(error));
            } else {
                createFailure = ResultKt.createFailure(LockError.BluetoothOff.INSTANCE);
            }
            function1.invoke(new Result(createFailure));
        }
        return Unit.INSTANCE;
    }
}
