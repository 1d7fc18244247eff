/*
 * Coroutine body that writes bytes to a file through the privileged service and reports the reply
 * as a CommandResult. The bytes are Base64-encoded without line breaks before the call, and
 * element 0 of the reply is the exit code with element 1 as the message. create copies the
 * manager, path and data into a new instance per run, and invoke starts it with Unit. A null
 * service field when the body runs gives exit code 1 with a fixed message, and throwables from
 * encoding or the call become exit code 1 results.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.platform.AppUtils;

import command.CommandResult;

import kotlin.Result;
import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import android.util.Base64;

public final class WriteFile extends SuspendLambda implements Function2<Object, Object, Object> {
    public final byte[] data;
    public final String path;
    public Object scope;
    public final ShizukuManager manager;

    public WriteFile(ShizukuManager manager, String path, byte[] data, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.path = path;
        this.data = data;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((WriteFile) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        WriteFile result = new WriteFile(this.manager, this.path, this.data, continuation);
        result.scope = scope;
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure the coroutine was resumed with; a normal start passes Unit.
        AppUtils.throwIfFailure($result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        Object outcome;
        String filePath = this.path;
        // The caller's array is encoded when the body runs, so changes made to it before then are
        // written.
        byte[] fileData = this.data;
        try {
            // NO_WRAP leaves the encoded text without line breaks. For example, 3 bytes become 4
            // characters on one line.
            String[] raw = service.writeFile(filePath, Base64.encodeToString(fileData, Base64.NO_WRAP));
            String first;
            Integer parsed;
            // A reply of {"0", ""} gives exit code 0; a null reply, an empty array or non-numeric
            // text gives 1.
            int exitCode = (raw != null && (first = ArraysKt.getOrNull(raw, 0)) != null && (parsed = StringsKt.toIntOrNull(first)) != null) ? parsed : 1;
            // Element 1 is the message; a shorter reply is given an empty message.
            String message = raw != null ? ArraysKt.getOrNull(raw, 1) : null;
            if (message == null) {
                message = "";
            }
            outcome = new CommandResult(exitCode, message);
        } catch (Throwable th) {
            outcome = AppUtils.failure(th);
        }
        Throwable exception = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (exception != null) {
            String errorMessage = exception.getMessage();
            if (errorMessage == null) {
                // The simple class name replaces a null exception message.
                errorMessage = exception.getClass().getSimpleName();
            }
            outcome = new CommandResult(1, errorMessage);
        }
        return outcome;
    }
}
