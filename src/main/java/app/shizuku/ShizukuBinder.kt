package app.shizuku

import android.content.Context
import app.bridge.ConfigStore
import app.config.GraphicsConfigWriter
import app.config.ProfileConfigWriter
import com.ralvaro.gamegraphics.shizuku.ShizukuManager
import command.CommandResult
import command.GameConfig
import shizuku.ServiceRegistry
import java.util.concurrent.CopyOnWriteArraySet
import rikka.shizuku.Shizuku

/**
 * One Shizuku connection of the bridge: the manager that checks and binds the privileged service,
 * its state, and the listeners told of each state change.
 */
class ShizukuBinder(context: Context) {
    val listeners: MutableSet<StatusHolder.Listener> = CopyOnWriteArraySet()
    val state = StatusHolder(listeners)
    val manager = ShizukuManager(context, state)

    /** The answer comes back to PermissionRequestHandler, which expects this request code. */
    fun requestPermission() {
        Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
    }

    /** Detaches the manager from Shizuku and from the service connection it joined. */
    fun close() {
        Shizuku.removeBinderReceivedListener(manager.binderReceivedListener)
        Shizuku.removeBinderDeadListener(manager.binderDeadListener)
        Shizuku.removeRequestPermissionResultListener(manager.permissionResultListener)
        ServiceRegistry.connections[manager.bindArgs.component.className]?.listeners?.remove(manager.connection)
        manager.service = null
        listeners.clear()
    }

    suspend fun applyConfig(game: GameConfig): CommandResult = when (game) {
        GameConfig.PEACE_ELITE -> ProfileConfigWriter(manager, ConfigStore(manager.context)).writeCustomConfig()
        GameConfig.ARENA_BREAKOUT -> GraphicsConfigWriter(manager, ConfigStore(manager.context)).applyConfig()
    }

    private companion object {
        const val PERMISSION_REQUEST_CODE = 21323
    }
}
