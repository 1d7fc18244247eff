/*
 * Shows one image, whose URL comes from the intent extra set by createIntent, fitted to a black
 * screen with a spinner and a back button on top. onCreate builds the views in code, sends window
 * insets through ChannelDispatcher back to applyWindowInsets, and then starts loadImage. The
 * download runs on a single-thread executor and posts its outcome to the UI thread. onDestroy
 * shuts that executor down, and the UI step checks isDestroyed, so a late result touches no view
 * of a finished activity.
 */
package com.fh.lib_androidchatwootweb

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.bridge.ChannelDispatcher
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Full-screen preview of an image tapped in the chat, with a button back to the chat.
 */
class ChatwootImagePreviewActivity : AppCompatActivity() {
    private lateinit var rootView: FrameLayout
    private lateinit var imageView: ImageView
    private lateinit var progressBar: ProgressBar
    private val loadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string; URL("") then throws inside runCatching, and the
        // user sees the failure toast instead of a crash.
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL).orEmpty()
        rootView = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        progressBar = ProgressBar(this)
        val closeButton = AppCompatButton(this).apply {
            text = "返回"
            setOnClickListener { finish() }
        }
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // FrameLayout draws children in the order they are added: the image at the bottom, the
        // spinner centred above it, and the button top-left over both, so the button stays
        // tappable.
        rootView.addView(imageView, FrameLayout.LayoutParams(match, match))
        rootView.addView(progressBar, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
        rootView.addView(closeButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
        setContentView(rootView)
        // Type 1 (any type but 0) hands the insets back to applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, ChannelDispatcher(1, this))
        // Asks for a fresh insets pass so the padding is applied once the listener is in place.
        ViewCompat.requestApplyInsets(rootView)
        loadImage(imageUrl)
    }

    override fun onDestroy() {
        // shutdownNow interrupts a download still in progress; a result already posted is dropped
        // by the isDestroyed check.
        loadExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun loadImage(imageUrl: String) {
        loadExecutor.execute {
            val bitmap = runCatching {
                val connection = URL(imageUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = LOAD_TIMEOUT_MILLIS
                connection.readTimeout = LOAD_TIMEOUT_MILLIS
                try {
                    // decodeStream returns null for data it cannot decode, which leads to the same
                    // toast as a network failure.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            runOnUiThread {
                if (isDestroyed) {
                    return@runOnUiThread
                }
                // The spinner is hidden whether or not the load succeeded.
                progressBar.visibility = View.GONE
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                } else {
                    Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private const val EXTRA_IMAGE_URL = "extra_image_url"
        private const val LOAD_TIMEOUT_MILLIS = 30_000

        fun createIntent(context: Context, imageUrl: String): Intent =
            Intent(context, ChatwootImagePreviewActivity::class.java).putExtra(EXTRA_IMAGE_URL, imageUrl)

        /** Pads the root by the system bars so the image and the back button stay clear of them. */
        fun applyWindowInsets(activity: ChatwootImagePreviewActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            return insets
        }
    }
}
