/*
 * Coroutine body that reads one file through the privileged service and returns a FileReadResult.
 * On a zero exit code element 1 of the reply is Base64-decoded into the file bytes, built with 4
 * as the second argument and no message. Any other exit code, a null service, or a thrown error
 * gives a result with 2 as the second argument, a message and no bytes. create copies the manager
 * and path into a new instance per run, and the service is read from the manager's shared field
 * only when the body runs.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.platform.AppUtils;

import command.FileReadResult;

import kotlin.Result;
import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import android.util.Base64;

public final class ReadFile extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ShizukuManager manager;
    public final String path;
    public Object scope;

    public ReadFile(ShizukuManager manager, String path, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.path = path;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ReadFile) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        ReadFile result = new ReadFile(this.manager, this.path, continuation);
        result.scope = scope;
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure the coroutine was resumed with; a normal start passes Unit.
        AppUtils.throwIfFailure($result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new FileReadResult(1, 2, "Shizuku 特权服务尚未连接", null);
        }
        Object outcome;
        String filePath = this.path;
        try {
            String[] raw = service.readFile(filePath);
            String first;
            Integer parsed;
            // Element 0 parsed as an integer picks the branch; {"0", "aGk="} takes the success
            // branch, while a null reply or {"x"} gives 1 and the error branch.
            int exitCode = (raw != null && (first = ArraysKt.getOrNull(raw, 0)) != null && (parsed = StringsKt.toIntOrNull(first)) != null) ? parsed : 1;
            if (exitCode == 0) {
                // On success the file content comes Base64-encoded
                String base64Data = raw != null ? ArraysKt.getOrNull(raw, 1) : null;
                if (base64Data == null) {
                    // A success reply without element 1 decodes the empty string, which gives an
                    // empty byte array.
                    base64Data = "";
                }
                // Text that is not valid Base64 makes decode throw IllegalArgumentException, which
                // the catch below turns into an error result with exit code 1.
                outcome = new FileReadResult(0, 4, null, Base64.decode(base64Data, Base64.DEFAULT));
            } else {
                String message = raw != null ? ArraysKt.getOrNull(raw, 1) : null;
                if (message == null) {
                    message = "";
                }
                // The service's own non-zero exit code is kept, with element 1 as the message or
                // empty when absent.
                outcome = new FileReadResult(exitCode, 2, message, null);
            }
        } catch (Throwable th) {
            outcome = AppUtils.failure(th);
        }
        Throwable exception = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (exception != null) {
            String errorMessage = exception.getMessage();
            if (errorMessage == null) {
                // A null exception message is replaced by the exception's simple class name.
                errorMessage = exception.getClass().getSimpleName();
            }
            outcome = new FileReadResult(1, 2, errorMessage, null);
        }
        return outcome;
    }
}
