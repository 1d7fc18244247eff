package com.ralvaro.gamegraphics.shizuku

import command.CommandResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The service calls the Kotlin config writers make that ShizukuManager has no Java method for
// (readFile, writeFile and runWithService take a Continuation last, so Kotlin calls them as suspend
// members). Each runs the Java coroutine body of the call on the I/O dispatcher, as those methods do.

@Suppress("UNCHECKED_CAST")
suspend fun ShizukuManager.execute(commands: List<String>): CommandResult =
    withContext(Dispatchers.IO, ExecuteCommands(this, commands, null) as suspend CoroutineScope.() -> CommandResult)

@Suppress("UNCHECKED_CAST")
suspend fun ShizukuManager.deleteConfigFile(): CommandResult =
    withContext(Dispatchers.IO, DeleteConfigFile(this, null) as suspend CoroutineScope.() -> CommandResult)
