/*
 * Coroutine body that sends a list of command strings to the privileged service's execute call and
 * reports the reply as a CommandResult. create makes a fresh copy holding the same manager and
 * command list for each run, and invoke starts that copy with Unit. The service is taken from the
 * manager's shared service field when the body runs, and a null field gives exit code 1 with a
 * fixed message. Errors from the call are caught and reported as exit code 1 with the exception
 * text.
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

import java.util.Collection;
import java.util.List;

public final class ExecuteCommands extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ShizukuManager manager;
    public final List commands;
    public Object scope;

    public ExecuteCommands(ShizukuManager manager, List commands, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.commands = commands;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ExecuteCommands) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        ExecuteCommands result = new ExecuteCommands(this.manager, this.commands, continuation);
        result.scope = scope;
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Propagates a failure the coroutine was resumed with; a normal start passes Unit and
        // continues.
        AppUtils.throwIfFailure($result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        Object outcome;
        Collection list = this.commands;
        try {
            // The list is copied into a String array, and an empty list sends an empty array. An
            // element that is not a String makes toArray throw ArrayStoreException, which the
            // catch turns into exit code 1.
            String[] raw = service.execute((String[]) list.toArray(new String[0]));
            String first;
            Integer parsed;
            // Element 0 of the reply is parsed as the exit code; a null reply, a short array or
            // text such as "err" all fall back to 1, while {"0", "ok"} gives 0.
            int exitCode = (raw != null && (first = ArraysKt.getOrNull(raw, 0)) != null && (parsed = StringsKt.toIntOrNull(first)) != null) ? parsed : 1;
            // Element 1 is the message, and a reply with fewer than two elements is given an empty
            // message.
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
                // When the exception has no message, its simple class name is used instead.
                errorMessage = exception.getClass().getSimpleName();
            }
            outcome = new CommandResult(1, errorMessage);
        }
        return outcome;
    }
}
